package net.garsator.agent;

/**
 * The agent, handed in by the caller of every provider.
 */
public interface AgentControl {
}
