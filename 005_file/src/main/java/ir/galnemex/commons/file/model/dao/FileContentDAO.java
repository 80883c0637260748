/*
 * Adds nothing to its base DAO class; all behaviour is inherited.
 */
package ir.galnemex.commons.file.model.dao;

import ir.galnemex.commons.file.model.base.BaseFileContentDAO;

public class FileContentDAO extends BaseFileContentDAO {
}
