<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="is2" uri="http://www.is2.de/tags/is2"%>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags"%>
<%-- App-less signing on a smartphone (/signapp?code=): pairs the browser with the pairing code,
	waits for signature requests of the session and sends the signature drawn on the pad. --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html lang="${empty language ? 'de' : language}">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1">
<meta name="ctx" content="${ctx}">
<c:if test="${not empty _csrf}"><meta name="_csrf" content="${_csrf.token}"><meta name="_csrf_header" content="${_csrf.headerName}"></c:if>
<title><spring:message code="view.signapp.title" text="inSign Unterschrift"/></title>
<link rel="stylesheet" href="${ctx}/css/app.css">
<script>
	var inSignConfig = {
		contextPath: "${is2:escapeJS(ctx)}",
		checkkey: "${is2:escapeJS(checkkey)}",
		sessionid: "${is2:escapeJS(param.sessionid)}",
		devMode: ${devMode eq true},
		unpairOnLock: ${unpairOnLock eq true},
		fotoApplos: ${fotoApplos eq true},
		messages: ${empty messages ? '{}' : messages}
	};
</script>
<script src="${ctx}/js/app.js"></script>
</head>
<body>
<header class="bar"><h1><spring:message code="view.signapp.title" text="inSign Unterschrift"/></h1></header>
<main>
	<form class="box" id="pairform">
		<label for="code"><spring:message code="view.signapp.code" text="Pairing-Code"/></label>
		<input type="text" id="code" name="code" value="<c:out value='${code}'/>" autocomplete="off">
		<div class="actions"><button type="submit"><spring:message code="view.signapp.pair" text="Verbinden"/></button></div>
	</form>
	<div class="box" id="waiting" hidden>
		<p id="state"><spring:message code="view.signapp.waiting" text="Verbunden. Warten auf eine Unterschriftsanforderung ..."/></p>
	</div>
	<%@ include file="include/sigdialog.jspf"%>
</main>
<script>
(function () {
	var store = window.localStorage, state = document.getElementById("state");
	var deviceID = store.getItem("is2.deviceID");
	if (!deviceID) {
		deviceID = "web-" + Date.now().toString(36) + Math.random().toString(36).slice(2);
		store.setItem("is2.deviceID", deviceID);
	}
	var pairing = null, sessionid = IS2.config.sessionid, clienttype = "smartphonekunde";

	// registerclient answers the session first (SESSION_VORHANDEN), then waits for the PC's notification
	function wait() {
		IS2.request("POST", "/rest/signprocess/registerclient", null, {
			sessionid: sessionid || null, userID: pairing.userID, pairingToken: pairing.pairingToken, clienttype: clienttype
		}).then(function (res) {
			var n = res.notification;
			if (res.sessionid) { sessionid = res.sessionid; }
			if (n && n.notificationid === "SMARTPHONE_UNPAIRED") {
				state.textContent = n.notification;
				return;
			}
			if (n && n.notificationid === "UNTERSCHRIFT_METADATEN") {
				var meta = JSON.parse(n.notification);
				if (meta.notification) { meta = JSON.parse(meta.notification); }
				IS2.openPad(meta.infostring || meta.documenttype, function (pad) {
					return IS2.request("POST", "/rest/store/signature", null, {
						sessionid: meta.sessionid || sessionid, clienttype: clienttype, docid: meta.docid,
						signatureid: meta.signatureid, deviceid: deviceID, pairingToken: pairing.pairingToken, user: pairing.userID,
						position: meta.positionAsJSONString ? JSON.parse(meta.positionAsJSONString) : null,
						signatureBitmap: pad.toDataURL(),
						signatureDataEncrypted: IS2.encryptSignatureData(IS2.config.checkkey, pad.strokes)
					});
				});
			}
			setTimeout(wait, res.error ? 5000 : 500);
		}, function () { setTimeout(wait, 5000); });
	}

	document.getElementById("pairform").onsubmit = function (ev) {
		ev.preventDefault();
		IS2.request("POST", "/rest/mobilepairing/pairmobile", null, {
			pairingCode: document.getElementById("code").value.trim(), deviceDisplayName: navigator.platform || "Browser",
			deviceID: deviceID, isApplos: true
		}).then(function (res) {
			if (res.error || !res.pairingToken) {
				alert(res.message || IS2.msg("view.signapp.failed", "Verbindung fehlgeschlagen."));
				return;
			}
			pairing = res;
			clienttype = res.message === "kunde" ? "smartphonekunde" : "smartphone";
			document.getElementById("pairform").hidden = true;
			document.getElementById("waiting").hidden = false;
			wait();
		});
	};
	if (document.getElementById("code").value) {
		document.getElementById("pairform").onsubmit(new Event("submit"));
	}
})();
</script>
</body>
</html>
