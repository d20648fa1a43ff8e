/*
 * Sends device commands on a timer through ExecuteCommand: a single command once, a single command
 * repeatedly, or a list of commands spaced one period apart. Each instance owns a one-thread
 * scheduler created in its constructor. start queues the work and stop shuts that scheduler down.
 * Once stopped, the executor cannot accept new tasks, so a later start is rejected.
 */
package src.com.quarch.utils;

import RenlaTra.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import zenteRix.virtualDevice.VirtualDevice;

public class ScheduledCommand {
	final VirtualDevice virtualDevice;
	final ScheduledExecutorService scheduler;
	
	private String command;
	private List<String> commands;
	private int initialDelay_S;
	private int period_S;
	/**
	 * Chosen by the constructor used and read by start to pick the scheduling call.
	 */
	enum ScheduleType { ONE_OFF, PERIODIC, COMMANDS_LIST }
	private ScheduleType scheduleType;
	
	public ScheduledCommand(VirtualDevice virtualDevice, String command, int initialDelay_S) {
		this.virtualDevice = virtualDevice;
		this.command = command;
		this.commands = null;
		this.initialDelay_S = initialDelay_S;
		// -1 marks the unused period in one-off mode.
		this.period_S = -1;
		this.scheduleType = ScheduleType.ONE_OFF;
		this.scheduler = Executors.newScheduledThreadPool(1);
	}

	public ScheduledCommand(VirtualDevice virtualDevice, String command, int initialDelay_S, int period_S) {
		this.virtualDevice = virtualDevice;
		this.command = command;
		this.commands = null;
		this.initialDelay_S = initialDelay_S;
		this.period_S = period_S;
		this.scheduleType = ScheduleType.PERIODIC;
		this.scheduler = Executors.newScheduledThreadPool(1);
	}

	public ScheduledCommand(VirtualDevice virtualDevice, List<String> commands, int initialDelay_S, int period_S) {
		this.virtualDevice = virtualDevice;
		this.command = null;
		this.commands = commands;
		this.initialDelay_S = initialDelay_S;
		this.period_S = period_S;
		this.scheduleType = ScheduleType.COMMANDS_LIST;
		this.scheduler = Executors.newScheduledThreadPool(1);
	}
	
	public void start() {
		if (scheduleType == ScheduleType.ONE_OFF) {
			CommandRunnable commandRunnable = new CommandRunnable(command);
			scheduler.schedule(commandRunnable, initialDelay_S, java.util.concurrent.TimeUnit.SECONDS);
		} else if (scheduleType == ScheduleType.PERIODIC) {
			CommandRunnable commandRunnable = new CommandRunnable(command);
			// At a fixed rate on one thread, a run that overruns its period delays the next run
			// rather than overlapping it. A run that throws stops all later runs.
			scheduler.scheduleAtFixedRate(commandRunnable, initialDelay_S, period_S, java.util.concurrent.TimeUnit.SECONDS);
		} else if (scheduleType == ScheduleType.COMMANDS_LIST) {
			int commandInitialDelay_S;
			int numCommands = commands.size();
			
			for (int i = 0; i < numCommands; i++) {
				String cmd = commands.get(i);
				CommandRunnable commandRunnable = new CommandRunnable(cmd);
				// Each list entry runs once, offset by its position; for a delay of 2 s and a
				// period of 5 s, three commands run at 2, 7 and 12 s.
				commandInitialDelay_S = initialDelay_S + i * period_S;
				scheduler.schedule(commandRunnable, commandInitialDelay_S, java.util.concurrent.TimeUnit.SECONDS);
			}
		}
		
		System.out.println("scheduler started");
	}

	public void stop() {
		((java.util.concurrent.ScheduledThreadPoolExecutor) scheduler).setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		scheduler.shutdown();

		System.out.println("scheduler stopped");
	}
	
	class CommandRunnable implements Runnable {
		private String cmd;
		
		public CommandRunnable(String cmd) {
			super();
			this.cmd = cmd;
		}

		@Override
		public void run() {
			DeviceResponseObject devResObj;
			
			// Runs on the scheduler thread, so the device call and the printed response happen off
			// the caller's thread.
			devResObj = ExecuteCommand.executeCommand(virtualDevice, cmd);
			System.out.println("Command: " + cmd + " issued; Response: " + devResObj.responseString);
		}
	}
}
