/*
 * Unchecked exception signalling that a single-application configuration item class was added more
 * than once; its message carries the class's simple name.
 */
package io.oblevik.common.utils.configuration;

public class MultipleSingleConfigurationItemsException extends RuntimeException {

    public MultipleSingleConfigurationItemsException(Class<? extends SingleConfigurationItem> itemClass){
        super("Multiple application of ConfigurationItem of class " + itemClass.getSimpleName() +
                ", which permits only single application");

    }
}
