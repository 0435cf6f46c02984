<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" isErrorPage="true"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags"%>
<%-- General error page (view "../../error", e.g. LoginController when the IP is not allowed). --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="status" value="${requestScope['javax.servlet.error.status_code']}"/>
<c:set var="message" value="${requestScope['javax.servlet.error.message']}"/>
<!DOCTYPE html>
<html lang="de">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title><spring:message code="view.error.title" text="Fehler"/></title>
<link rel="stylesheet" href="${ctx}/css/app.css">
</head>
<body>
<main>
	<div class="box narrow">
		<h2><spring:message code="view.error.title" text="Fehler"/><c:if test="${not empty status}"> (${status})</c:if></h2>
		<c:choose>
			<c:when test="${status eq 403}"><p><spring:message code="view.error.forbidden" text="Der Zugriff ist von Ihrem Standort aus nicht erlaubt."/></p></c:when>
			<c:when test="${status eq 404}"><p><spring:message code="view.error.notfound" text="Die angeforderte Seite wurde nicht gefunden."/></p></c:when>
			<c:otherwise><p><spring:message code="view.error.text" text="Bei der Bearbeitung Ihrer Anfrage ist ein Fehler aufgetreten."/></p></c:otherwise>
		</c:choose>
		<c:if test="${not empty message}"><p class="error"><c:out value="${message}"/></p></c:if>
		<p><a href="${ctx}/"><spring:message code="view.error.home" text="Zur Startseite"/></a></p>
	</div>
</main>
</body>
</html>
