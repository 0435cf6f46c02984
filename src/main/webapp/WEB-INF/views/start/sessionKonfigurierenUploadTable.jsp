<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><%-- configuration form of one document, loaded into the upload page --%>
<h3>Dokument <c:out value="${empty doc.displayname ? id : doc.displayname}"/></h3>
<p class="small">${isDocumentUploaded ? 'PDF hochgeladen.' : 'Noch kein PDF hochgeladen; die Datei des nächsten Uploads ersetzt dieses Dokument.'}
	<a href="#" onclick="return newDoc()">Weiteres Dokument anlegen</a></p>
<form action="${ctx}/start/sessionKonfigurieren/upload/config" onsubmit="return saveDoc(this)">
<input type="hidden" name="is2id" value="${fn:escapeXml(param.is2id)}">
<input type="hidden" name="docid" value="${fn:escapeXml(id)}">
<table>
	<c:set var="obj" value="${doc}"/>
	<c:forEach items="${names}" var="n">
		<c:set var="key" value="${n.key}"/><c:set var="desc" value="${n.value}"/>
		<%-- signatures go as JSON to upload/config/signatures (the textarea below), not through this form --%>
		<c:if test="${key ne 'signatures'}"><%@ include file="/WEB-INF/views/include/konfigfield.jspf" %></c:if>
	</c:forEach>
	<tr><td>signatures<div class="small">Unterschriftsfelder als JSON-Liste</div></td><td><textarea id="signatures" rows="6" cols="50"></textarea></td><td></td></tr>
</table>
<p><button type="submit">Speichern</button></p>
</form>
