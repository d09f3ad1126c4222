package elteto.goalmanagement.goalmanager;

/**
 * The kinds of message between a goal manager and its clients.
 */
public enum CommandType {
	GET_GOAL_MODEL,
	GET_MODEL_REPOSITORY,
	GET_ACTIVE_MODEL_KEY,
	REGISTER_FOR_UPDATES,
	UNREGISTER_FOR_UPDATES,
	UPDATE_MODEL,
	DELETE_MODEL,
	GET_NEW_GOAL,
	ADD_GOAL,
	ADD_ROOT_GOAL,
	UPDATE_GOAL,
	DELETE_GOAL,
	DELETE_GOAL_WITH_ID,
	UPDATE_ENV_DATA,
	TRANSITION,
	DATA,
	RECEIVE,
	ACCEPTED
}
