<%@ taglib uri="/WEB-INF/paging.tld" prefix="p" %><html><body>
<h3>PagingListTag</h3>
<ul><p:fruits><p:items><li><p:fruit/></li>
</p:items></p:fruits></ul>
<h3>An empty list</h3>
<ul>[<p:fruits empty="true"><p:items><li><p:fruit/></li></p:items></p:fruits>]</ul>
<h3>Items used up</h3>
<ul>[<p:fruits><p:items><p:fruit/>;</p:items>|<p:items><li><p:fruit/></li></p:items></p:fruits>]</ul>
<h3>PagingListTag2</h3>
<ul><p:fruits2><p:items2><li><p:fruit2/></li>
</p:items2></p:fruits2></ul>
</body></html>
