/*
 * Two-way conversion contract between domain objects and their transfer objects, non-null in both
 * directions.
 */
package io.oblevik.common.infrastructure;

import lombok.NonNull;

public interface DomainMapper<T, U> {

    @NonNull
    T mapToDomain(@NonNull U dto);

    @NonNull
    U mapFromDomain(@NonNull T domainObject);
}
