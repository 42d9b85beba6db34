<dialog id="modalUpdate">
<form id="updateForm">
	<input type="hidden" name="id">
<#list pageMeta.modalFields as m>
	<p><label>${pageMeta.renderFieldDesc(m.key)}
<#if m.value == "select">
		<select name="${m.key}"><#list pageMeta.getFieldMetaEnumValue(m.key) as o><option value="${o.key}">${o.value}</option></#list></select>
<#elseif m.value == "textarea">
		<textarea name="${m.key}"></textarea>
<#else>
		<input name="${m.key}">
</#if>
	</label></p>
</#list>
	<button type="button" onclick="save('updateForm', 'modalUpdate')">保存</button>
	<button type="button" onclick="document.getElementById('modalUpdate').close()">取消</button>
</form>
</dialog>
<script>
function openUpdate(id) {
	call('/get?id=' + id).then(function (row) {
		var form = document.getElementById('updateForm');
		form.reset();
		Array.prototype.forEach.call(form.elements, function (el) {
			if (el.name && null != row[el.name]) el.value = row[el.name];
		});
		document.getElementById('modalUpdate').showModal();
	});
}
</script>
