package app.ui;

public final class QueryState {

    public final int kind;
    public long sequence;
    public Object source;
    public Object key;

    /**
     * The player is stored as key and the execution as source.
     */
    public QueryState(PlayerController player, long sequence, ListItem execution, int kind) {
        this.kind = kind;
        this.key = player;
        this.sequence = sequence;
        this.source = execution;
    }

    /**
     * Takes a resolve result on the main thread (ScheduledTask 2): item, or null with the error
     * code. Kind 0 loads the episode or hands the failure to onSourceFailure. Kind 1 keeps the
     * next episode's stream and appends it to the playlist, so switchEpisode and an automatic
     * transition reuse it. Results of an older load or episode generation are dropped.
     */
    public final void deliver(EditableItem item, int code) {
        PlayerController player = (PlayerController) this.key;
        ListItem episode = (ListItem) this.source;
        if (kind == 0) {
            if (!player.isLoadCurrent(sequence)) return;
            player.activeRequest = null;
            if (item == null) {
                PlayerController.onSourceFailure(player, code);
                return;
            }
            player.stream = item;
            String[] picked = player.pickStream(item);
            player.loadStream(picked[0], picked[1], player.positionMs);
            return;
        }
        if (sequence != player.episodeGeneration || player.released) return;
        player.preloadRequest = null;
        y.w_2 current = player.player;
        if (item == null || current == null) return;
        String[] picked = player.pickStream(item);
        player.preloadedEpisode = episode;
        player.preloadedStream = item;
        player.preloadUrl = picked[0];
        player.preloadMimeType = picked[1];
        current.addMediaSource(PlayerController.buildMediaSource(item, picked[0], picked[1], episode.subtitle));
    }

    public s.k_2 build() {
        if (!((r.z0_2)this.source).p()) {
            if (this.key != null) {
                s2.a_2.e(((r.z0_2)this.source).b(this.key) != -1);
            }
        }

        return new s.k_2(this);
    }

    /**
     * sequence, source and key keep their defaults of 0, null and null. The argument is not read.
     */
    public QueryState(final boolean and) {
        this.kind = 2;
    }

    public QueryState() {
        this.kind = 2;

        this.sequence = 0L;
        this.source = r.z0_2.a;
        this.key = null;
    }
}
