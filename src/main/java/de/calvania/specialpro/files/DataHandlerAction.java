/*
 * Lists the loading stages the data handler reports, in declared order.
 */
package de.calvania.specialpro.files;

public enum DataHandlerAction {

    INITIALIZING,
    LOADING,
    FINISHING
    
}
