<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign eingebettet</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/startnav.jspf" %>
<main>
<p>inSign-Vorgang in einem iFrame: <a href="${fn:escapeXml(urlToInSignSession)}" target="_blank">in neuem Fenster öffnen</a></p>
<iframe src="${fn:escapeXml(urlToInSignSession)}" style="width:100%;height:80vh;border:1px solid #ccc" allowfullscreen></iframe>
</main>
</body></html>
