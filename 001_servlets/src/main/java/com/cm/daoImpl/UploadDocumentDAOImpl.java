/*
 * An empty UploadDocumentDAO implementation, which DaoImplInstanceFactory builds under UPLOADDOCD.
 */
package com.cm.daoImpl;

import com.cm.dao.UploadDocumentDAO;

public class UploadDocumentDAOImpl implements UploadDocumentDAO {
}
