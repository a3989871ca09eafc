/*
 * Lists the authorization scopes and maps a scope string back to its constant.
 */
package com.fennotix.mirror.basic.common.enums;

/**
 * @className: AuthScopeEnum
 */
public enum AuthScopeEnum implements IBaseEnum<String> {
    ADMIN("admin"),
    PORTAL("portal"),
    VISITOR("visitor");

    private String scope;

    AuthScopeEnum(String scope) {
        this.scope = scope;
    }

    /**
     * Checks each constant in turn with an exact, case-sensitive match. It returns null when
     * nothing matches, including for null input.
     */
    public static AuthScopeEnum getScope(String scope) {
        for (AuthScopeEnum authorizeScope : values()) {
            if (authorizeScope.getScope().equals(scope)) {
                return authorizeScope;
            }
        }
        return null;
    }

    public String getScope() {
        return scope;
    }

    @Override
    public String getActualValue() {
        return scope;
    }
}
