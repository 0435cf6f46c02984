<%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign Konfiguration</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body><div id="msg"></div><main>
<%@ include file="/WEB-INF/views/include/configtable.jspf" %>
</main></body></html>
