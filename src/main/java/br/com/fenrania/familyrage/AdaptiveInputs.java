/*
 * Runs a lockstep exchange of one-tick input packets with an adjustable delay. Each round calls
 * send, then consumeCount, then receive once per returned count, then finishBatch, and the phase
 * field rejects any other order with an IOException. Local packets wait in a 64-slot ring indexed
 * by tick modulo capacity until the matching remote packet arrives. The larger of both sides'
 * recommendations steers a delay change, which the next consumeCount applies.
 */
package br.com.fenrania.familyrage;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * State machine for adaptive input delay. It only builds and checks the
 * packet bytes and keeps the local command queue.
 */
public final class AdaptiveInputs {
    /**
     * Wire layout: one type byte, a four-byte tick, four bytes of keys, one paused byte and one
     * recommendation byte.
     */
    public static final int PACKET_BYTES = 11;
    public static final int MIN_DELAY = 1;
    public static final int MAX_DELAY = 10;
    private static final int CAPACITY = 64;
    /**
     * Both thresholds count consumed ticks, and SHRINK_STABLE also caps lowerPairs.
     */
    private static final int GROW_COOLDOWN = 30;
    private static final int SHRINK_STABLE = 600;
    private static final int READY = 0;
    private static final int SENT = 1;
    private static final int CONSUMING = 2;

    public static final class Sample {
        public final int player1;
        public final int player2;
        public final boolean paused;
        public final int tick;

        private Sample(int player1, int player2, boolean paused, int tick) {
            this.player1=player1;
            this.player2=player2;
            this.paused=paused;
            this.tick=tick;
        }
    }

    private static final class Packet {
        final int tick;
        final int keys;
        final boolean paused;
        final int recommendation;

        Packet(int tick,int keys,boolean paused,int recommendation) {
            this.tick=tick;
            this.keys=keys;
            this.paused=paused;
            this.recommendation=recommendation;
        }
    }

    private final Packet[] local=new Packet[CAPACITY];
    private final boolean host;
    private final int initialDelay;
    private int delay;
    private int sendTick;
    private int consumeTick;
    private int phase=READY;
    private int batchSize;
    private int remaining;
    private int target;
    /**
     * Consecutive consumed ticks, up to SHRINK_STABLE, whose agreed target sat below the delay
     * while unpaused.
     */
    private int lowerPairs;
    private int lastChangeTick;
    /**
     * Pending change of -1, 0 or +1, decided by finishBatch and applied by the next consumeCount.
     */
    private int nextAdjustment;
    private boolean batchPaused;

    public AdaptiveInputs(boolean host,int initialDelay) {
        if(!validDelay(initialDelay)) throw new IllegalArgumentException(
            "Invalid adaptive input delay");
        this.host=host;
        this.initialDelay=initialDelay;
        delay=initialDelay;
        target=initialDelay;
    }

    public static boolean validDelay(int delay) {
        return delay>=MIN_DELAY && delay<=MAX_DELAY;
    }

    public int delay() {
        return delay;
    }

    public byte[] send(int localMask,boolean paused,int recommendation)
            throws IOException {
        require(phase==READY,"Rodada adaptativa anterior incompleta.");
        require(validDelay(recommendation),"Recomenda\u00e7\u00e3o de rede inv\u00e1lida.");
        require(sendTick<Integer.MAX_VALUE,"Limite de dura\u00e7\u00e3o da partida atingido.");
        // Checked before the slot test so the ring never holds more than 64 unconsumed ticks.
        require(sendTick-consumeTick<CAPACITY,
            "Fila de comandos adaptativos excedida.");
        int slot=sendTick%CAPACITY;
        require(local[slot]==null,"Comando local ainda n\u00e3o consumido.");
        // Only the low 16 bits of the mask are kept, matching the check on remote keys in receive.
        Packet packet=new Packet(sendTick,localMask&0xFFFF,paused,recommendation);
        // first byte marks the adaptive packet type
        byte[] bytes=ByteBuffer.allocate(PACKET_BYTES)
            .put((byte)65).putInt(packet.tick)
            .putInt(packet.keys).put((byte)(paused?1:0)).put((byte)recommendation)
            .array();
        local[slot]=packet;
        sendTick++;
        phase=SENT;
        return bytes;
    }

    public int consumeCount() throws IOException {
        require(phase==SENT,"Captura adaptativa ausente ou repetida.");
        // While sendTick is at most initialDelay nothing is consumed, so the local lead builds up
        // to the delay. With initialDelay 3, the fourth send gives the first batch of one, which
        // consumes tick 0 while ticks 1 to 3 stay queued.
        if(sendTick<=initialDelay) batchSize=0;
        else {
            if(nextAdjustment!=0) {
                delay+=nextAdjustment;
                require(validDelay(delay),"Ajuste de rede fora do limite.");
                lastChangeTick=consumeTick;
                lowerPairs=0;
            }
            // A +1 adjustment gives a batch of 0, so the queue lengthens by one tick; a -1 gives a
            // batch of 2, so it drains one tick.
            batchSize=1-nextAdjustment;
            nextAdjustment=0;
        }
        require(sendTick-consumeTick>=batchSize,
            "Fila local insuficiente para o ajuste.");
        remaining=batchSize;
        batchPaused=false;
        phase=CONSUMING;
        return batchSize;
    }

    public Sample receive(byte[] bytes) throws IOException {
        require(phase==CONSUMING&&remaining>0,
            "Recep\u00e7\u00e3o adaptativa fora da rodada.");
        require(bytes!=null&&bytes.length==PACKET_BYTES&&
            bytes[0]==65,"Comando adaptativo inv\u00e1lido.");
        ByteBuffer buffer=ByteBuffer.wrap(bytes);
        buffer.get();
        int tick=buffer.getInt();
        int remoteKeys=buffer.getInt();
        int pausedByte=buffer.get()&255;
        int remoteRecommendation=buffer.get()&255;
        Packet packet=local[consumeTick%CAPACITY];
        require(tick==consumeTick&&packet!=null&&packet.tick==tick&&
            (remoteKeys&0xFFFF0000)==0&&pausedByte<=1&&
            validDelay(remoteRecommendation),"Comandos adaptativos fora de sequ\u00eancia.");
        // A pause from either side pauses the tick, resets the shrink streak and blocks any
        // adjustment for this batch.
        boolean paused=packet.paused||pausedByte==1;
        target=Math.max(packet.recommendation,remoteRecommendation);
        batchPaused|=paused;
        if(paused||target>=delay) lowerPairs=0;
        else if(lowerPairs<SHRINK_STABLE) lowerPairs++;
        // The host's keys are always player1, so both peers build the same sample.
        Sample sample=new Sample(host?packet.keys:remoteKeys,
            host?remoteKeys:packet.keys,paused,tick);
        local[consumeTick%CAPACITY]=null;
        consumeTick++;
        remaining--;
        return sample;
    }

    public void finishBatch() throws IOException {
        require(phase==CONSUMING&&remaining==0,
            "Rodada adaptativa ainda tem comandos pendentes.");
        if(batchSize>0&&!batchPaused) {
            int sinceChange=consumeTick-lastChangeTick;
            // Growing needs 30 ticks since the last change; shrinking needs 600 ticks both of a
            // steady lower target and since the change.
            if(target>delay&&delay<MAX_DELAY&&sinceChange>=GROW_COOLDOWN) {
                nextAdjustment=1;
            } else if(target<delay&&delay>MIN_DELAY&&lowerPairs>=SHRINK_STABLE&&
                    sinceChange>=SHRINK_STABLE) nextAdjustment=-1;
        }
        phase=READY;
    }

    private static void require(boolean condition,String message)
            throws IOException {
        if(!condition) throw new IOException(message);
    }
}
