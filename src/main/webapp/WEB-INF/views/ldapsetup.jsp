<%@ page pageEncoding="UTF-8" %><%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>inSign LDAP-Einrichtung</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body>
<%@ include file="/WEB-INF/views/include/adminnav.jspf" %>
<main>
<h1>LDAP-Einrichtung</h1>
<p>Ergebnis der Einrichtung der Benutzer und Gruppen im LDAP:</p>
<table>
	<c:forEach items="${result}" var="row">
	<tr><c:forEach items="${row}" var="cell"><td><c:out value="${cell}"/></td></c:forEach></tr>
	</c:forEach>
</table>
<c:if test="${empty result}"><p>Keine Einträge.</p></c:if>
<p><a href="${ctx}/admin/ldapsetup">Erneut ausführen</a> | <a href="${ctx}/start/admin">Benutzerverwaltung</a></p>
</main>
</body></html>
