/*
 * Lifecycle states reported by the supervisor from launch through restart, failure and stop.
 */
package cn.norlator.supervisor;

public enum WorkerSupervisorState {
  STOPPED,
  STARTING,
  HEALTHY,
  AI_DISABLED_INCOMPATIBLE,
  BACKING_OFF,
  RESTART_BUDGET_EXHAUSTED,
  FAILED
}
