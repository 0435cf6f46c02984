<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags"%>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions"%>
<%-- Pairing window of a signature pad (/rest/mobilepairing/openupadpairingwindow?url=): shows the
	pad's pairing page given by the url parameter. --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="safeUrl" value="${fn:startsWith(url, 'http://') or fn:startsWith(url, 'https://') or fn:startsWith(url, '/') ? url : ''}"/>
<!DOCTYPE html>
<html lang="de">
<head>
<meta charset="UTF-8">
<title><spring:message code="view.upad.title" text="Signaturpad koppeln"/></title>
<link rel="stylesheet" href="${ctx}/css/app.css">
<style>iframe { width: 100%; height: 70vh; border: 1px solid #ccc; background: #fff; }</style>
</head>
<body>
<header class="bar">
	<h1><spring:message code="view.upad.title" text="Signaturpad koppeln"/></h1>
	<button type="button" class="link" onclick="window.close()"><spring:message code="view.close" text="Schließen"/></button>
</header>
<main>
	<c:choose>
		<c:when test="${not empty safeUrl}">
			<p><a href="<c:out value='${safeUrl}'/>" target="_blank"><c:out value="${safeUrl}"/></a></p>
			<iframe src="<c:out value='${safeUrl}'/>" title="pairing"></iframe>
		</c:when>
		<c:otherwise><p class="error"><spring:message code="view.upad.nourl" text="Keine gültige Adresse des Signaturpads angegeben."/></p></c:otherwise>
	</c:choose>
</main>
</body>
</html>
