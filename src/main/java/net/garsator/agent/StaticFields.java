package net.garsator.agent;

public class StaticFields {

	public enum FaultBehaviour {
		FAULT, KILL, RESTART
	}

	// an empty cron definition: the service has no cron schedule
	public static final String DEFAULT_VALUE_SCHEDULER_JSON_FIELD = "";

	public static final FaultBehaviour DEFAULT_VALUE_FAULT_BEHAVIOUR_JSON_VALUE = FaultBehaviour.FAULT;
}
