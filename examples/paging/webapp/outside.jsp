<%@ taglib uri="/WEB-INF/paging.tld" prefix="p" %><html><body>
<p>An item tag outside a list tag:</p>
<p:fruit/>
</body></html>
