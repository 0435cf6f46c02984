<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign-Adresse</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body><div id="msg"></div><main>
<h2>inSign-Adresse</h2>
<form action="${ctx}/start/sessionKonfigurieren/sessionurl" onsubmit="return postForm(this, function (s, t) { showMsg(s < 400 ? 'Gespeichert' : 'Fehler ' + s); })">
	<input type="hidden" name="is2id" value="${fn:escapeXml(param.is2id)}">
	<select name="inSignURL"><c:forEach items="${inSignURLs}" var="u"><option${u eq currentInSignURL ? ' selected' : ''}><c:out value="${u}"/></option></c:forEach></select>
	<button type="submit">Übernehmen</button>
</form>
<p>Vorgang: <c:out value="${cfg.displayname}"/></p>
</main></body></html>
