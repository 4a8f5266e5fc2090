/*
 * Entry point the view calls to start company registration.
 */
package de.calvania.specialpro.test;

public interface ICompanyRegisterPresenter {

    void initialize();

}
