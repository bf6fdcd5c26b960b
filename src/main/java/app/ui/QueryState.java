package app.ui;

public final class QueryState {

    public final int kind;
    public long sequence;
    public Object source;
    public Object key;

    /**
     * The player is stored as key and the execution as source.
     */
    public QueryState(EpisodePlayer player, long sequence, ListItem execution, int kind) {
        this.kind = kind;
        this.key = player;
        this.sequence = sequence;
        this.source = execution;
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
