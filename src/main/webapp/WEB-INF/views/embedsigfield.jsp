<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags"%>
<%-- Embedded signature pad (/embeddedsigpad): the signature fields of the session, or of the
	document given by the docid parameter, to be signed inside a third-party page; with the sigfield
	parameter only the first field of that name. --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html lang="${empty language ? 'de' : language}">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<meta name="ctx" content="${ctx}">
<c:if test="${not empty _csrf}"><meta name="_csrf" content="${_csrf.token}"><meta name="_csrf_header" content="${_csrf.headerName}"></c:if>
<title><spring:message code="view.embedded.title" text="Unterschrift"/></title>
<link rel="stylesheet" href="${ctx}/css/app.css">
<script src="<c:url value='/configjs'><c:param name='sessionid' value='${sessionid}'/><c:param name='modus' value='${modus}'/></c:url>"></script>
<script src="${ctx}/js/app.js"></script>
</head>
<body class="embedded" data-tracekit="${tracekit eq true}" data-sessionid="<c:out value='${sessionid}'/>" data-docid="<c:out value='${param.docid}'/>" data-sigfield="<c:out value='${param.sigfield}'/>">
<main>
	<div class="box">
		<table class="list" id="fields"></table>
	</div>
	<%@ include file="include/sigdialog.jspf"%>
</main>
<script>
(function () {
	var sessionid = IS2.config.sessionid || document.body.getAttribute("data-sessionid");
	var onlyDoc = document.body.getAttribute("data-docid"), onlyField = document.body.getAttribute("data-sigfield");
	var table = document.getElementById("fields");
	function load() {
		// every frame's /embeddedsigpad sets the session's bundle mode, so a frame asks for its own document by id
		IS2.request("GET", onlyDoc ? "/get/documents/by/ids" : "/get/documents/full", { sessionid: sessionid, includeAnnotations: true, ids: onlyDoc || null }).then(function (data) {
			table.innerHTML = "";
			var shown = false;
			(data.documents || []).forEach(function (doc) {
				if (onlyDoc && onlyDoc !== doc.docid) { return; }
				(doc.annotations || []).forEach(function (a) {
					if (a.type !== "signature_marker" || (onlyField && (shown || a.id !== onlyField))) { return; }
					shown = true;
					var tr = document.createElement("tr"), name = document.createElement("td"), act = document.createElement("td");
					name.textContent = doc.displayname + ": " + (a.displayname || a.id);
					if (a.signatureBitmap) {
						var img = document.createElement("img");
						img.src = a.signatureBitmap;
						img.style.maxHeight = "3em";
						act.appendChild(img);
					} else {
						var b = document.createElement("button");
						b.type = "button";
						b.textContent = IS2.msg("signature.field.label", "Hier unterschreiben");
						b.onclick = function () {
							IS2.openPad(a.text || a.displayname || a.id, function (pad) {
								return IS2.storeSignature(sessionid, doc.docid, a, pad).then(function (res) {
									if (!res.error) { load(); }
									return res;
								});
							});
						};
						act.appendChild(b);
					}
					tr.appendChild(name);
					tr.appendChild(act);
					table.appendChild(tr);
				});
			});
		});
	}
	load();
})();
</script>
</body>
</html>
