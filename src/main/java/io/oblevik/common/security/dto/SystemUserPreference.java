/*
 * Holds one user preference as an id with a key and its value.
 */
package io.oblevik.common.security.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SystemUserPreference {
    private int id;
    private String key;
    private String value;
}
