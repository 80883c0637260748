/*
 * Assembles one event-log document field by field with a Mongo BasicDBObjectBuilder, then either
 * returns it through build or stores it through save. A builder comes only from start, whose
 * constructor seeds a fresh uid from the DAO, and the fluent with* calls append fields. build
 * checks that uid and level exist, fills username and ip_address from the current execution
 * context when they are absent, and stamps the current time. save also registers the attached
 * object with the DAO before adding the document. Both collaborators are looked up when the
 * builder is created, so the application context must already be initialized.
 */
package ir.galnemex.commons.event_logging.model.logic;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBObject;

import ir.galnemex.commons.event_logging.model.BaseEntityInterface;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.Status;
import ir.galnemex.commons.event_logging.model.dao.EventLogDAO;
import ir.galnemex.commons.execution_context.ExecutionContext;
import ir.galnemex.commons.execution_context.ExecutionContextHolder;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.Date;

import org.springframework.util.Assert;

public class EventLogBuilder {

	private EventLogDAO dao = EventLogDAO.getInstance();
	private ExecutionContextHolder executionContextHolder = ApplicationContextProvider
			.getInitializedApplicationContext().getBean(
					ExecutionContextHolder.class);

	private BasicDBObjectBuilder builder;

	private BaseEntityInterface object;

	public static EventLogBuilder start() {
		return new EventLogBuilder();
	}

	private EventLogBuilder() {
		builder = BasicDBObjectBuilder.start().append("uid", dao.generateUid());
	}

	public EventLogBuilder withType(String type) {
		builder.append("type", type);
		return this;
	}

	public EventLogBuilder withLevel(Level level) {
		builder.append("level", level.toInt());
		return this;
	}

	public EventLogBuilder withUsername(String username) {
		builder.append("username", username);
		return this;
	}

	public EventLogBuilder withIpAddress(String ipAddress) {
		builder.append("ip_address", ipAddress);
		return this;
	}

	public EventLogBuilder withStatus(Status status) {
		builder.append("status", status.getCode());
		return this;
	}

	public EventLogBuilder withDetails(ObjectNode details) {
		builder.append("details", dao.convertToDBObject(details));
		return this;
	}

	public EventLogBuilder withDetails(String details) {
		builder.append("details", details);
		return this;
	}

	/**
	 * Writes the entity as a nested object subdocument between push and pop. It also keeps the
	 * entity itself so that save can register it.
	 */
	public EventLogBuilder withObject(BaseEntityInterface object) {
		builder.push("object");
		builder.append("uid", object.getExtuid());
		builder.append("type", object.getEntityTypeKey());
		builder.append("display_string", object.getDisplayString());
		builder.pop();
		this.object = object;
		return this;
	}

	public DBObject build() {
		validate();
		addProperties();
		return builder.get();
	}

	/**
	 * Runs before addProperties, so a missing level fails before any execution-context lookup
	 * happens.
	 */
	private void validate() {
		DBObject dbObject = builder.get();
		Assert.notNull(dbObject.get("uid"), "uid");
		Assert.notNull(dbObject.get("level"), "level");
	}

	private void addProperties() {
		DBObject dbObject = builder.get();
		ExecutionContext ec = executionContextHolder
				.getCurrentExecutionContext();
		// Values set explicitly through withUsername or withIpAddress take precedence over the
		// execution context.
		if (!dbObject.containsField("username")) {
			builder.append("username", ec.getUsername());
		}
		if (!dbObject.containsField("ip_address")) {
			builder.append("ip_address", ec.getIpAddress());
		}
		builder.append("date", new Date().getTime());
	}

	public void save() {
		if (builder.get().containsField("object") && object != null) {
			dao.addObjectIfNeeded(object);
		}
		dao.add(build());
	}

}
