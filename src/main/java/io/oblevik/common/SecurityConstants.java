/*
 * String constants used elsewhere: two property keys that name security types, and an Ant-style
 * path pattern covering the execution API.
 */
package io.oblevik.common;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SecurityConstants {

    public static final String OBLEVIK_STUDIO_SECURITY_TYPE = "oblevik.studio.security.type";
    public static final String OBLEVIK_RUNTIME_REST_SECURITY_TYPE = "oblevik.runtime-rest.security.type";
    public static final String API_EXECUTION_ENDPOINTS = "/api/execution/**";

}
