/*
 * Supplies one device through the MidiDeviceProvider interface. getDevice returns the same shared
 * Device for any info passed in. Device is both a Synthesizer and a Receiver. Opening and closing
 * only flip a flag, getReceiver returns the device itself, and send ignores every message. It
 * reports no channels, instruments, polyphony or soundbank, and asking for a transmitter always
 * throws.
 */
import java.util.Collections;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * The test machine has no sound device, so Java's synthesizer cannot open. This stands in for
 * it as the default synthesizer and MIDI receiver (selected in the surefire settings): it takes
 * the notes the sequencer sends and drops them, so that MMAPI's MIDI players can be made and started.
 */
public final class SilentMidiDevice extends MidiDeviceProvider {
    /**
     * MidiDevice.Info has a protected constructor, so an empty anonymous subclass is used to
     * create one.
     */
    private static final MidiDevice.Info INFO = new MidiDevice.Info("Silent", "tests", "drops MIDI", "1") {
    };
    /**
     * A single static instance means open state is shared by everyone who asks the provider for a
     * device.
     */
    private static final Device DEVICE = new Device();

    /**
     * Exactly one device is listed, so the MIDI system has only this entry to pick.
     */
    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {INFO};
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        return DEVICE;
    }

    private static final class Device implements Synthesizer, Receiver {
        private boolean open;

        public MidiDevice.Info getDeviceInfo() {
            return INFO;
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        /**
         * In the Java Sound API, -1 means the device does not track time.
         */
        public long getMicrosecondPosition() {
            return -1;
        }

        /**
         * In the Java Sound API, -1 means any number of receivers may be taken.
         */
        public int getMaxReceivers() {
            return -1;
        }

        public int getMaxTransmitters() {
            return 0;
        }

        public Receiver getReceiver() {
            return this;
        }

        public List<Receiver> getReceivers() {
            return Collections.<Receiver>singletonList(this);
        }

        /**
         * With zero transmitters allowed, any request fails with MidiUnavailableException.
         */
        public Transmitter getTransmitter() throws javax.sound.midi.MidiUnavailableException {
            throw new javax.sound.midi.MidiUnavailableException();
        }

        public List<Transmitter> getTransmitters() {
            return Collections.emptyList();
        }

        public int getMaxPolyphony() {
            return 0;
        }

        public long getLatency() {
            return 0;
        }

        public MidiChannel[] getChannels() {
            return new MidiChannel[0];
        }

        public VoiceStatus[] getVoiceStatus() {
            return new VoiceStatus[0];
        }

        public boolean isSoundbankSupported(Soundbank soundbank) {
            return false;
        }

        public boolean loadInstrument(Instrument instrument) {
            return false;
        }

        public void unloadInstrument(Instrument instrument) {
        }

        public boolean remapInstrument(Instrument from, Instrument to) {
            return false;
        }

        public Soundbank getDefaultSoundbank() {
            return null;
        }

        public Instrument[] getAvailableInstruments() {
            return new Instrument[0];
        }

        public Instrument[] getLoadedInstruments() {
            return new Instrument[0];
        }

        public boolean loadAllInstruments(Soundbank soundbank) {
            return false;
        }

        public void unloadAllInstruments(Soundbank soundbank) {
        }

        public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) {
            return false;
        }

        public void unloadInstruments(Soundbank soundbank, Patch[] patchList) {
        }

        public void send(MidiMessage message, long timeStamp) {
        }
    }
}
