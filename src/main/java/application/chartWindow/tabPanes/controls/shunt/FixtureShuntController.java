/*
 * Reads and writes per-channel shunt resistor settings on a fixture by sending text commands to a
 * virtual device, and keeps the results in a ShuntState that the editor observes. A refresh clears
 * the state and records the fixture's min, max and permitted units. It then queries each channel
 * of type "dV" in a background task and stores a value and unit for each one. Unset or
 * out-of-range replies fall back to the minimum in ohms. Applying sends one set command per
 * channel, also in the background, and reports errors and completion through the base class
 * listeners. Each refresh is numbered, so results from a superseded refresh are dropped.
 */
package application.chartWindow.tabPanes.controls.shunt;

import RenlaTra.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;

import fixtures.Fixture;
import fixtures.FixtureChannel;
import fixtures.FixtureChannels;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import zenteRix.virtualDevice.VirtualDevice;

public class FixtureShuntController extends ShuntController {
    private final static Logger LOGGER = Logger.getLogger(FixtureShuntController.class.getName());

    private VirtualDevice virtualDevice;

    /**
     * A single instance is shared with the editor for the controller's lifetime; refreshes clear
     * and refill it rather than replacing it.
     */
    private final ShuntState shuntState = new ShuntState();

    /**
     * Each doRefresh increments this, and its background task captures the new value. For example,
     * if refresh 1 is still querying when refresh 2 starts, refresh 1's next locked check sees 1
     * != 2 and returns without touching shuntState or notifying listeners.
     */
    private int refreshGeneration;

    public FixtureShuntController(final VirtualDevice virtualDevice) {
        doRefresh(virtualDevice);
        // Fired as soon as doRefresh returns, which is before the background channel queries
        // finish; the task fires its own refresh when it completes.
        shuntState.triggerRefresh();
    }

    /**
     * Synchronized on this controller, like the result blocks of the background task, so a new
     * refresh cannot interleave with a task that is updating shuntState or reporting errors.
     */
    private synchronized void doRefresh(final VirtualDevice virtualDevice) {

        final int generation = ++refreshGeneration;
        shuntState.clear();
        // Clears any earlier error and tells listeners before the new device is examined, so an
        // old error is not left showing for a new refresh.
        notifyErrorStateUpdated(false, "");

        this.virtualDevice = virtualDevice;
        final Fixture fixture = this.virtualDevice.getFixture();
        // Without a valid connection the state stays cleared and no capabilities are set. No
        // channel query runs, and this method triggers no state refresh.
        if (!fixture.getFixtureProperties().isValidConnection()) {
            return;
        }

        final FixtureChannels channels = fixture.getFixtureChannels();
        final int shuntMax = channels.getShuntMax();
        final int shuntMin = channels.getShuntMin();

        Set<String> shuntUnitStrings = channels.getShuntUnitStrings();
        // Collecting into a Set collapses unit strings that map to the same ShuntUnit.
        final Set<ShuntUnit> shuntUnits = shuntUnitStrings.stream().map(ShuntUnit::fromXmlId).collect(Collectors.toSet());
        shuntState.setFixtureCapabilities(shuntMin, shuntMax, shuntUnits);

        final List<FixtureChannel> fixtureChannels = channels.getFixtureChannels();
        // Runs on the common pool; each device command blocks that worker, not the caller.
        CompletableFuture.runAsync(() -> {
            final List<String> unsetChannels = new ArrayList<>();
            final List<String> accumulatedErrors = new ArrayList<>();
            for (final FixtureChannel fixtureChannel : fixtureChannels) {
                // Only channels of type "dV" are queried; all other channels are left out of the
                // state.
                if (fixtureChannel.type.equals("dV")) {
                    final String name = fixtureChannel.name;
                    final String channelId = fixtureChannel.name;
                    final String command = "FIXture:" + channelId + ":SHUnt?";
                    // Runs outside the lock, so a slow device reply does not block a new refresh
                    // from starting. For a channel named V1 the query is "FIXture:V1:SHUnt?".
                    final DeviceResponseObject response = ExecuteCommand.executeCommand(virtualDevice, command);
                    synchronized (FixtureShuntController.this) {
                    // Returning here abandons the remaining channels and also skips the final
                    // error report and state refresh.
                    if (generation != refreshGeneration) {
                        return;
                    }
                    if (response.isSUCCESS) {
                        int shuntValue = response.responseValueInt;
                        final boolean validValue = shuntValue >= shuntMin && shuntValue <= shuntMax;
                        String unitId = response.valueUnit.trim();
                        final ShuntUnit unit = ShuntUnit.fromXmlId(unitId);
                        // Zero is tested first, so it is treated as an unconfigured channel even
                        // when it lies outside the range. With min 1 and max 999, a reply of 0 is
                        // stored as 1 ohm and the channel is listed in the combined "no configured
                        // value" message.
                        if (shuntValue == 0) {
                            unsetChannels.add(channelId);
                            shuntValue = shuntMin;
                            unitId = ShuntUnit.OHM.getXmlId();
                        } else if (unit == ShuntUnit.ERROR || !validValue) {
                            accumulatedErrors.add("The device returned invalid shunt values for channel " + channelId + " : " + response.responseString);
                            shuntValue = shuntMin;
                            unitId = ShuntUnit.OHM.getXmlId();
                        }

                        // Successful branches store a unit id string, while the failure branches
                        // below store 0 with ShuntUnit.ERROR.
                        shuntState.setChannelValues(channelId, name, shuntValue, unitId);
                    } else {
                        // When both an error code and a description are present they are
                        // preferred; otherwise the raw response is used. If neither is available,
                        // only the base message is kept.
                        if (response.isFAIL) {
                            LOGGER.log(Level.SEVERE, "Failed to get fixture shunt value for " + channelId + " - " + response.responseString);
                            String error = "There was a problem getting the shunt settings for " + channelId;
                            if (response.errorDescription != null && !response.errorDescription.isEmpty() && response.errorCode != null && !response.errorCode.isEmpty()) {
                                error += ": " + response.errorCode + " - " + response.errorDescription;
                            } else if(response.responseString != null && !response.responseString.isEmpty()) {
                                error += ": " + response.responseString;
                            }

                            accumulatedErrors.add(error);
                            shuntState.setChannelValues(channelId, name, 0, ShuntUnit.ERROR);
                        } else if (response.isTIMEOUT) {
                            LOGGER.log(Level.SEVERE, "Timeout while getting fixture shunt value for " + channelId + " - " + response.responseString);
                            String error = "A timeout occurred while getting the shunt settings for " + channelId;
                            if (response.responseString != null && !response.responseString.isEmpty()) {
                                error += ": " + response.responseString;
                            }

                            accumulatedErrors.add(error);
                            shuntState.setChannelValues(channelId, name, 0, ShuntUnit.ERROR);
                        } else {
                            LOGGER.log(Level.SEVERE, "Failed to get fixture shunt value for " + channelId + " - " + response.responseString);
                            String error = "There was a problem getting the shunt settings for " + channelId;
                            if (response.responseString != null && !response.responseString.isEmpty()) {
                                error += ": " + response.responseString;
                            }

                            accumulatedErrors.add(error);
                            shuntState.setChannelValues(channelId, name, 0, ShuntUnit.ERROR);
                        }
                    }
                    }
                }
            }

            // Takes the lock once more and checks the generation, so only the newest refresh
            // reports errors and triggers the state refresh.
            synchronized (FixtureShuntController.this) {
            if (generation != refreshGeneration) {
                return;
            }
            // Unset channels are reported in one line that comes before the per-channel errors,
            // and the lines are joined with newlines. When there are none, nothing is sent,
            // because doRefresh already cleared the error state.
            if (!unsetChannels.isEmpty() || !accumulatedErrors.isEmpty()) {
                final List<String> outputErrors = new ArrayList<>();
                if (!unsetChannels.isEmpty()) {
                    outputErrors.add("The device has no configured value for shunt resistance on " + String.join(", ", unsetChannels) + " - please configure before streaming");
                }
                outputErrors.addAll(accumulatedErrors);
                final String errorMessage = String.join("\n", outputErrors);
                notifyErrorStateUpdated(true, errorMessage);
            }

            // Fires even when there were errors, so the editor rebuilds its rows, including the
            // fallback values.
            shuntState.triggerRefresh();
            }
        });
    }

    /**
     * Public entry point for switching to another device or re-reading the same one; the device
     * replaces the one used by applyShuntSettings.
     */
    public void refreshState(final VirtualDevice virtualDevice) {
        doRefresh(virtualDevice);
    }

    @Override
    public ShuntState getShuntState() {
        return shuntState;
    }

    /**
     * Sends the state passed in, not necessarily the field, and clears the error state before
     * validating.
     */
    @Override
    public void applyShuntSettings(final ShuntState shuntState) {
        notifyErrorStateUpdated(false, "");
        // Validate that we're ready to set these
        if (!this.virtualDevice.getFixture().getFixtureProperties().isValidConnection()) {
            notifyErrorStateUpdated(true, "Unable to apply shunt settings because there is no valid connection");
            notifyApplyCompleted(false);
            return;
        }

        // Listeners are notified from this background thread; ShuntEditor moves its handling onto
        // the JavaFX thread.
        CompletableFuture.runAsync(() -> {
            // Starts true and is set to false by any failing channel, so one failure marks the
            // whole apply as failed.
            final AtomicBoolean success = new AtomicBoolean(true);
            final List<String> accumulatedErrors = new ArrayList<>();

            final Set<String> channelIds = shuntState.getChannelIds();
            for (final String channelId : channelIds) {
                final Integer shuntValue = shuntState.getChannelShuntValue(channelId);
                final String xmlUnit = shuntState.getChannelUnitXmlUnit(channelId);

                // For channel V1 with value 10 and unit id U, the command is "FIXture:V1:SHUnt:10
                // U DEFault".
                final String command = "FIXture:" + channelId + ":SHUnt:" + shuntValue + " " + xmlUnit + " DEFault";
                final DeviceResponseObject response = ExecuteCommand.executeCommand(this.virtualDevice, command);
                // The loop continues past failures, so every channel is attempted. A response is
                // counted as a failure only if it is FAIL, TIMEOUT or not SUCCESS.
                if (response.isFAIL) {
                    LOGGER.log(Level.SEVERE, "Failed to set fixture shunt value for  " + channelId + " - " + response.responseString);
                    String error = "There was a problem applying the shunt settings for " + channelId;
                    if (response.errorDescription != null && !response.errorDescription.isEmpty() && response.errorCode != null && !response.errorCode.isEmpty()) {
                        error += ": " + response.errorCode + " - " + response.errorDescription;
                    } else if (response.responseString != null && !response.responseString.isEmpty()) {
                        error += ": " + response.responseString;
                    }

                    accumulatedErrors.add(error);
                    success.set(false);
                } else if (response.isTIMEOUT) {
                    LOGGER.log(Level.SEVERE, "Timeout while setting fixture shunt value for " + channelId + " - " + response.responseString);
                    String error = "A timeout occurred while setting the shunt settings for " + channelId;
                    if (response.responseString != null && !response.responseString.isEmpty()) {
                        error += ": " + response.responseString;
                    }

                    accumulatedErrors.add(error);
                    success.set(false);
                }  else if (!response.isSUCCESS) {
                    LOGGER.log(Level.SEVERE, "Failed to set fixture shunt value for " + channelId + " - " + response.responseString);
                    String error = "There was a problem applying the shunt settings for " + channelId;
                    if (response.responseString != null && !response.responseString.isEmpty()) {
                        error += ": " + response.responseString;
                    }

                    accumulatedErrors.add(error);
                    success.set(false);
                }
            }

            final boolean successValue = success.get();
            // Errors are reported only when some channel failed, but completion is always reported
            // with the overall result.
            if (!successValue) {
                notifyErrorStateUpdated(true, String.join("\n", accumulatedErrors));
            }
            notifyApplyCompleted(successValue);
        });
    }
}
