/*
 * Registers springdoc beans only when the dev or fat profile is active. These are a properties
 * bean bound from the tiny.mirror.swagger prefix, a schema resolver, and the OpenAPI document. The
 * OpenAPI bean receives that properties bean, copies its title, description, version and optional
 * contact into Info, and adds header security schemes only when an auth header value is set.
 */
package com.fennotix.mirror.basic.swagger;

import com.fennotix.mirror.basic.common.json.ObjectMapperBuilder;

import io.swagger.v3.core.jackson.ModelResolver;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.SpecVersion;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.security.SecurityScheme;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.util.StringUtils;

/**
 * springdoc 接口文档导出
 *
 */
@Configuration
@Profile({ "dev", "fat" })
public class SpringDocConfiguration {

	private static final Logger log = LoggerFactory.getLogger(SpringDocConfiguration.class);

	@Bean
	@ConfigurationProperties("tiny.mirror.swagger")
	public SwaggerProperties swaggerProperties() {
		return new SwaggerProperties();
	}

	@Bean
	public ModelResolver modelResolver() {
		// Schema introspection goes through the default ObjectMapper from ObjectMapperBuilder, so
		// model property names follow that mapper's Jackson configuration.
		return new ModelResolver(ObjectMapperBuilder.defaultObjectMapper().get());
	}

	@Bean
	public OpenAPI springOpenAPI(SwaggerProperties swaggerProperties) {
		OpenAPI openAPI = new OpenAPI(SpecVersion.V30).info(apiInfo(swaggerProperties));
		// hasLength is false for both null and empty strings, so without an auth header the
		// document gets no components at all.
		if (StringUtils.hasLength(swaggerProperties.getAuthHeader())) {
			openAPI.components(securityComponents(swaggerProperties));
		}
		return openAPI;
	}

	private Info apiInfo(SwaggerProperties swaggerProperties) {
		Info info = new Info();
		info.setTitle(swaggerProperties.getTitle());
		info.setDescription(swaggerProperties.getDescription());
		info.setVersion(swaggerProperties.getVersion());
		// A contact is optional; when it is absent, Info carries no contact instead of one with
		// null fields.
		if (swaggerProperties.getContact() != null) {
			Contact contact = new Contact();
			contact.setName(swaggerProperties.getContact().getName());
			contact.setUrl(swaggerProperties.getContact().getUrl());
			contact.setEmail(swaggerProperties.getContact().getEmail());
			info.setContact(contact);
		}
		return info;
	}

	private Components securityComponents(SwaggerProperties swaggerProperties) {
		Components components = new Components();

		// For example "X-Token,X-Tenant" yields two API-key schemes sent in headers, each keyed,
		// described and named by its header. Entries are not trimmed, and repeated names collapse
		// because the list becomes a set.
		StringUtils.commaDelimitedListToSet(swaggerProperties.getAuthHeader())
				.forEach(header -> components.addSecuritySchemes(header, new SecurityScheme().type(SecurityScheme.Type.APIKEY)
						.description(header).in(SecurityScheme.In.HEADER).name(header)));

		return components;
	}
}
