<%@ page contentType="text/plain" %>principal: <%= request.getUserPrincipal() == null ? "" : request.getUserPrincipal().getName() %>
user: <%= request.isUserInRole("user") %>
admin: <%= request.isUserInRole("admin") %>
auditor: <%= request.isUserInRole("auditor") %>
