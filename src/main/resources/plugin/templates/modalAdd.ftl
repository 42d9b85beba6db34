<dialog id="modalAdd">
<form id="addForm">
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
	<button type="button" onclick="save('addForm', 'modalAdd')">保存</button>
	<button type="button" onclick="document.getElementById('modalAdd').close()">取消</button>
</form>
</dialog>
<script>
function openAdd() {
	document.getElementById('addForm').reset();
	document.getElementById('modalAdd').showModal();
}
</script>
