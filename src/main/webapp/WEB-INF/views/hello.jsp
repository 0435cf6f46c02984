<%@ include file="/WEB-INF/views/include/taglibs.jspf" %><!DOCTYPE html>
<html><head><title>Datei hochladen</title><%@ include file="/WEB-INF/views/include/plainhead.jspf" %></head>
<body><main>
<h2>Datei hochladen</h2>
<form id="upload" method="post" enctype="multipart/form-data" action="${ctx}/jcg/uploadFile" onsubmit="return upload(this)">
	Dateiname <input type="text" name="fileName"><br>
	Datei <input type="file" name="file" onchange="if (!this.form.fileName.value && this.files.length) this.form.fileName.value = this.files[0].name"><br>
	<button type="submit">Hochladen</button>
</form>
<pre id="answer"></pre>
</main>
<script>
function upload(form) {
	send('POST', form.action, new FormData(form), null, function (status, text) { document.getElementById('answer').textContent = text; });
	return false;
}
</script>
</body></html>
