<%@ include file="/WEB-INF/views/include/taglibs.jspf" %><%-- list entry of one document of the upload page --%>
<a href="#" onclick="return selectDoc('${fn:escapeXml(id)}')"><c:out value="${empty name ? id : name}"/></a>
<a href="#" class="small" onclick="return deleteDoc('${fn:escapeXml(id)}')">entfernen</a>
