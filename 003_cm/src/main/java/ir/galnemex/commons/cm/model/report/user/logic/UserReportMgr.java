/*
 * Passes report requests to UserReportDAO unchanged and returns the JSON the query produced.
 */
package ir.galnemex.commons.cm.model.report.user.logic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.model.report.user.dao.UserReportDAO;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class UserReportMgr {

	@Autowired
	private UserReportDAO userReportDao;

	/**
	 * n is the number of user groups kept by the query's $limit stage.
	 */
	public JsonNode getMostActiveUsersBasedOnEntityChanges(int n) throws JsonProcessingException, IOException {
		return userReportDao.getMostActiveUsersBasedOnEntityChanges(n);
	}
}
