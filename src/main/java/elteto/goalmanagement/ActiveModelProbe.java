package elteto.goalmanagement;

/**
 * Told about the active model; set on the goal manager's knowledge.
 */
public interface ActiveModelProbe {
}
