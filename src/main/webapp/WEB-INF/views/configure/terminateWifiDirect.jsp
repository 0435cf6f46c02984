<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><%-- /configure/terminateWifiDirect
	(InSignConfigurationService, no @ResponseBody, text/html): the view named after the path; shows the result it returns. --%><!DOCTYPE html>
<html><head><title>inSign</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body><main>
<p><c:out value="${JSONBasicResult.message}"/></p>
</main></body></html>
