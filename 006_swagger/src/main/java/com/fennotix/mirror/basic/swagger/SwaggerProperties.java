/*
 * Holds the API document settings as a plain bean, with a getter and a setter for each value so
 * that property binding can fill them. The test for the document configuration binds keys such as
 * tiny.mirror.swagger.contact.name into the nested Contact. It expects the auth-header value
 * tm-user-id,gw-type to become two apiKey header schemes.
 */
package com.fennotix.mirror.basic.swagger;

/**
 * API document settings, bound from tiny.mirror.swagger by SpringDocConfiguration.
 */
public class SwaggerProperties {

    private String title;

    private String description;

    private String version;

    /**
     * Comma-separated request headers, each one an API-key scheme.
     */
    private String authHeader;

    private Contact contact;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAuthHeader() {
        return authHeader;
    }

    public void setAuthHeader(String authHeader) {
        this.authHeader = authHeader;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    /**
     * Bound from keys of the form contact.name, contact.url and contact.email. The test sets name
     * and email and reads them back under info.contact in the served document.
     */
    public static class Contact {

        private String name;

        private String url;

        private String email;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
