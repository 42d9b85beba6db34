<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${pageMeta.pageTitle!}</title>
</head>
<body>
<h3>${pageMeta.pageTitle!}</h3>
<form id="queryForm" onsubmit="query(1); return false;">
<#list pageMeta.formQueryFields as f>
	<label>${pageMeta.renderFieldDesc(f.fieldName)}
<#if f.formElementType == "select">
		<select name="${f.fieldName}"><option value="">全部</option><#list pageMeta.getFieldMetaEnumValue(f.fieldName) as o><option value="${o.key}">${o.value}</option></#list></select>
<#else>
		<input name="${f.fieldName}<#if (f.mod!"") == "like">Like</#if>">
</#if>
	</label>
</#list>
	<button type="submit">查询</button>
	<button type="button" onclick="openAdd()">新增</button>
</form>
<table border="1">
	<thead><tr><#list pageMeta.tableListFields as t><th>${t.fieldDesc}</th></#list><th>操作</th></tr></thead>
	<tbody id="rows"></tbody>
</table>
<p><button onclick="query(pageNo - 1)">上一页</button> <span id="pageInfo"></span> <button onclick="query(pageNo + 1)">下一页</button></p>
@INC@L "modalAdd.ftl" @INC@R
@INC@L "modalUpdate.ftl" @INC@R
<script>
var api = '@if_start@ springMacroRequestContext??>@P@LspringMacroRequestContext.contextPath@P@R@if_end@/api/@P@LentityAlias@P@R';
var pageNo = 1;
<#list pageMeta.formatterFunctionList as p>
function ${p.value}(v) {
	var m = ${pageMeta.renderFieldMetaByJavascript(p.key)};
	return null == m[v] ? v : m[v];
}
</#list>
function text(v) {
	return null == v ? '' : String(v).replace(/[&<>"']/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; });
}
function call(url, method, body) {
	var opt = {method: method || 'GET'};
	if (body) {
		opt.headers = {'Content-Type': 'application/json'};
		opt.body = JSON.stringify(body);
	}
	return fetch(api + url, opt).then(function (r) { return r.json(); }).then(function (res) {
		if (!res.success) {
			alert(res.message);
			throw new Error(res.message);
		}
		return res.entry;
	});
}
function query(no) {
	if (no < 1) return;
	var params = new URLSearchParams();
	new FormData(document.getElementById('queryForm')).forEach(function (v, k) { if (v !== '') params.append(k, v); });
	params.set('pageNo', no);
	call('/list?' + params).then(function (page) {
		var html = '';
		(page.entry || []).forEach(function (row) {
			html += '<tr>'<#list pageMeta.tableListFields as t>
				+ '<td>' + text(<#if t.hasFormatterFunction()>${t.formatterFunc}(row.${t.fieldName})<#else>row.${t.fieldName}</#if>) + '</td>'</#list>
				+ '<td><button onclick="openUpdate(' + row.id + ')">编辑</button> <button onclick="remove(' + row.id + ')">删除</button></td></tr>';
		});
		document.getElementById('rows').innerHTML = html;
		document.getElementById('pageInfo').textContent = '第 ' + no + ' 页，共 ' + page.totalCount + ' 条';
		pageNo = no;
	});
}
function formData(formId) {
	var body = {};
	new FormData(document.getElementById(formId)).forEach(function (v, k) { if (v !== '') body[k] = v; });
	return body;
}
function save(formId, modalId) {
	call('/save', 'POST', formData(formId)).then(function () {
		document.getElementById(modalId).close();
		query(pageNo);
	});
}
function remove(id) {
	if (confirm('确定删除？')) {
		call('/delete?id=' + id, 'POST').then(function () { query(pageNo); });
	}
}
query(1);
</script>
</body>
</html>
