/*
 * Groups the message type and task type enumerations as nested constants for other classes to
 * import.
 */
package com.lenovo.common;

public interface Constants {
	public interface MessageConstants {
		enum MessageType {
			MSG, UNKNOW, PIC, LOG, OTHER
		}

	}

	public interface TaskConstants {
		enum TaskType {
			TASK_TYPE_CONFIG, TASK_TYPE_MSG_SEND, TASK_TYPE_MSG_QUERY, TASK_TYPE_MSG_VOTE
		}
	}
}
