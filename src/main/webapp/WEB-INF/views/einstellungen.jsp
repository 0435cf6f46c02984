<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions"%>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags"%>
<%-- Settings of the session owner (/einstellungen): language, paired mobile devices, pairing code. --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html lang="${empty language ? 'de' : language}">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<meta name="ctx" content="${ctx}">
<c:if test="${not empty _csrf}"><meta name="_csrf" content="${_csrf.token}"><meta name="_csrf_header" content="${_csrf.headerName}"></c:if>
<title><spring:message code="view.nav.settings" text="Einstellungen"/></title>
<link rel="stylesheet" href="${ctx}/css/app.css">
<script src="${ctx}/js/app.js"></script>
</head>
<body data-sessionid="<c:out value='${session.id}'/>">
<header class="bar">
	<h1><spring:message code="view.nav.settings" text="Einstellungen"/></h1>
	<span><c:out value="${user.fullName}"/></span>
	<c:choose>
		<c:when test="${not empty callbackurl}"><a href="<c:out value='${callbackurl}'/>"><spring:message code="view.back" text="Zurück"/></a></c:when>
		<c:otherwise><a href="<c:url value='/index'><c:param name='sessionid' value='${session.id}'/></c:url>"><spring:message code="view.back" text="Zurück"/></a></c:otherwise>
	</c:choose>
</header>
<main>
	<form class="box" method="get" action="${ctx}/index">
		<h2><spring:message code="view.settings.language" text="Sprache"/></h2>
		<input type="hidden" name="sessionid" value="<c:out value='${session.id}'/>">
		<select name="lang">
			<c:forEach items="${fn:split(empty languageAvailable ? 'de' : languageAvailable, ',')}" var="l">
				<option value="<c:out value='${l}'/>" ${l eq language ? 'selected' : ''}><c:out value="${l}"/></option>
			</c:forEach>
		</select>
		<div class="actions"><button type="submit"><spring:message code="view.settings.apply" text="Übernehmen"/></button></div>
	</form>

	<div class="box">
		<h2><spring:message code="view.settings.devices" text="Gekoppelte Geräte"/></h2>
		<table class="list" id="mobiles"></table>
		<p id="pairingcode" class="info"></p>
		<div class="actions">
			<button type="button" id="requestcode"><spring:message code="view.settings.pair" text="Gerät koppeln"/></button>
			<button type="button" id="unpairall" class="secondary"><spring:message code="view.settings.unpairall" text="Alle Geräte entkoppeln"/></button>
		</div>
	</div>
</main>
<script>
(function () {
	var sessionid = document.body.getAttribute("data-sessionid");
	var table = document.getElementById("mobiles");
	function load() {
		IS2.request("GET", "/rest/mobilepairing/getpairedmobiles", { sessionid: sessionid }).then(function (res) {
			table.innerHTML = "";
			(res.mobiles || []).forEach(function (m) {
				var tr = document.createElement("tr");
				[m.displayName || m.deviceID || m.id, m.phoneNumber, m.lastUsed].forEach(function (v) {
					var td = document.createElement("td");
					td.textContent = v || "";
					tr.appendChild(td);
				});
				table.appendChild(tr);
			});
			if (!(res.mobiles || []).length) {
				table.innerHTML = "<tr><td>" + IS2.msg("view.settings.nodevices", "Keine Geräte gekoppelt.") + "</td></tr>";
			}
		});
	}
	document.getElementById("requestcode").onclick = function () {
		IS2.request("POST", "/rest/mobilepairing/requestcode", null, { sessionid: sessionid, clienttype: "pc" }).then(function (res) {
			document.getElementById("pairingcode").textContent = res.error ? (res.message || "") :
				IS2.msg("view.settings.code", "Pairing-Code") + ": " + res.code;
		});
	};
	document.getElementById("unpairall").onclick = function () {
		IS2.request("POST", "/rest/mobilepairing/unpairall", { sessionid: sessionid }).then(load);
	};
	load();
})();
</script>
</body>
</html>
