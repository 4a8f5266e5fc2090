/*
 * Callback that receives a downloaded Company with the caller's request code.
 */
package de.calvania.specialpro.utils;

import de.calvania.specialpro.models.Company;

public interface AsyncJsonCompanyResponse {

    void companyDownloaded(Company company, int requestCode);

}
