<%@ page contentType="text/html;charset=UTF-8" session="false" trimDirectiveWhitespaces="true"
	import="java.beans.Introspector,java.beans.PropertyDescriptor,java.util.Collections,java.util.Map,org.jasig.cas.client.authentication.AttributePrincipal" %>
<%!
	/** A value as text; the beans of the CAS clients and of this library with their properties. */
	static String show(Object value) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (value instanceof Map) {
			sb.append('{');
			for (Object e : ((Map) value).entrySet()) {
				sb.append(escape(((Map.Entry) e).getKey())).append('=').append(show(((Map.Entry) e).getValue())).append("; ");
			}
			return sb.append('}').toString();
		}
		if (value == null || !value.getClass().getName().matches("(com\\.pelvevia|edu\\.yale|org\\.jasig)\\..*")) {
			return escape(value);
		}
		sb.append(value.getClass().getSimpleName()).append('[');
		for (PropertyDescriptor p : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
			if (p.getReadMethod() != null) {
				sb.append(p.getName()).append('=').append(show(p.getReadMethod().invoke(value))).append("; ");
			}
		}
		return sb.append(']').toString();
	}

	static String escape(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
%>
<html>
<head><title><%= escape(application.getServletContextName()) %></title></head>
<body>
<h1><%= escape(application.getServletContextName()) %>: <%= escape(request.getRequestURI()) %></h1>
<p>Remote user: <span id="remoteUser"><%= escape(request.getRemoteUser()) %></span></p>
<% if (request.getUserPrincipal() instanceof AttributePrincipal) { %>
<p>Principal attributes: <span id="attributes"><%= show(((AttributePrincipal) request.getUserPrincipal()).getAttributes()) %></span></p>
<% } %>
<h2>Session</h2>
<ul>
<% HttpSession httpSession = request.getSession(false);
   if (httpSession != null) {
       for (Object name : Collections.list(httpSession.getAttributeNames())) { %>
<li><%= escape(name) %> = <%= show(httpSession.getAttribute((String) name)) %></li>
<%     }
   } %>
</ul>
</body>
</html>
