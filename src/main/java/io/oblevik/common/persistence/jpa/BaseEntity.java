/*
 * Mapped superclass giving JPA entities shared column-length constants and requiring every
 * subclass to expose an int identifier.
 */
package io.oblevik.common.persistence.jpa;

import jakarta.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class BaseEntity {

    public static final int CODE_FIELD_LENGTH = 30;
    public static final int NAME_FIELD_LENGTH = 500;
    public static final int LONG_FIELD_LENGTH = 4_000;
    public static final int L100 = 100;
    public static final int L200 = 200;

    public abstract int getId();

}
