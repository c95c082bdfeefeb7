package com.cm.dao;

/** The document upload DAO; the bulk upload action asks for it but calls none of its members. */
public interface UploadDocumentDAO {
}
