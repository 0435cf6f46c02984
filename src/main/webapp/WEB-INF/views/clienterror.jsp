<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags"%>
<%-- Page a client is sent to when the signing page cannot go on (/clienterror, /extern/clienterror),
	e.g. as expirationURL of an extern user. --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html lang="de">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title><spring:message code="view.clienterror.title" text="Vorgang nicht verfügbar"/></title>
<link rel="stylesheet" href="${ctx}/css/app.css">
</head>
<body>
<main>
	<div class="box narrow">
		<h2><spring:message code="view.clienterror.title" text="Vorgang nicht verfügbar"/></h2>
		<p><spring:message code="view.clienterror.text" text="Der Vorgang ist abgelaufen, beendet oder konnte nicht geladen werden. Bitte wenden Sie sich an Ihren Berater oder öffnen Sie den Link aus Ihrer E-Mail erneut."/></p>
		<c:if test="${not empty param.message}"><p class="error"><c:out value="${param.message}"/></p></c:if>
	</div>
</main>
</body>
</html>
