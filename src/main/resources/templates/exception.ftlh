<!DOCTYPE html>
<html lang="zh-CN">
<head>
<meta charset="UTF-8">
<title>出错了</title>
</head>
<body style="font-family: sans-serif; text-align: center; padding-top: 80px; color: #555;">
<h1>出错了<#if code??> (${code?c})</#if></h1>
<p>${message!}</p>
</body>
</html>
