<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" isErrorPage="true"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags"%>
<%-- Page of status 599 (access denied, locked or finished session; InSignBaseService puts the
	texts into the HTTP session as lastErrortitle/lastErrormessage) and of the redirect of a
	session that could not be loaded (InSignPersistenceService). --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="title" value="${sessionScope.lastErrortitle}"/>
<c:set var="text" value="${empty sessionScope.lastErrormessage ? requestScope['javax.servlet.error.message'] : sessionScope.lastErrormessage}"/>
<!DOCTYPE html>
<html lang="de">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title><c:out value="${empty title ? 'inSign' : title}"/></title>
<link rel="stylesheet" href="${ctx}/css/app.css">
</head>
<body>
<main>
	<div class="box narrow">
		<h2><c:choose><c:when test="${not empty title}"><c:out value="${title}"/></c:when><c:otherwise><spring:message code="view.599.title" text="Vorgang nicht verfügbar"/></c:otherwise></c:choose></h2>
		<c:choose>
			<c:when test="${not empty text}"><p class="error"><c:out value="${text}"/></p></c:when>
			<c:otherwise><p><spring:message code="view.599.text" text="Der Vorgang ist gesperrt, beendet oder konnte nicht geladen werden."/></p></c:otherwise>
		</c:choose>
	</div>
</main>
</body>
</html>
