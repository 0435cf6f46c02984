<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags"%>
<%-- Confirmation page of the customer's receipt of handed-out documents (/aushaendigung/bestaetigen). --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html lang="de">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title><spring:message code="view.aushaendigung.title" text="Empfang bestätigt"/></title>
<link rel="stylesheet" href="${ctx}/css/app.css">
</head>
<body>
<main>
	<div class="box narrow">
		<h2><spring:message code="view.aushaendigung.title" text="Empfang bestätigt"/></h2>
		<p class="info"><spring:message code="view.aushaendigung.text" text="Vielen Dank. Der Empfang Ihrer Dokumente wurde bestätigt. Sie können dieses Fenster jetzt schließen."/></p>
	</div>
</main>
</body>
</html>
