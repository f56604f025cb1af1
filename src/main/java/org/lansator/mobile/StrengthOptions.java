/*
 * Picks out the UCI limit-strength checkbox, the UCI_Elo spin and the Skill Level spin from an
 * engine's option list. The Elo option counts only when the limit checkbox exists too.
 */
package org.lansator.mobile;

import java.util.List;

/** Recognises an engine's UCI strength options. */
public final class StrengthOptions {
    public final UciOption elo, skill, limit;
    public StrengthOptions(List<UciOption> all) {
        UciOption eloValue=null, skillValue=null, limitValue=null;
        // If a key appears more than once, the last matching option wins.
        for(UciOption option:all) {
            if(option.key.equals("uci_limitstrength") && option.type.equals("check")) limitValue=option;
            if(option.key.equals("uci_elo") && slider(option)) eloValue=option;
            if(option.key.equals("skill level") && slider(option)) skillValue=option;
        }
        limit = limitValue; elo = limit == null ? null : eloValue; skill = skillValue;
    }
    /**
     * Accepts only spin options whose range has max ≥ min and spans at most 100000.
     */
    private static boolean slider(UciOption option){
        return option.type.equals("spin") && option.min >= Integer.MIN_VALUE && option.max <= Integer.MAX_VALUE
                && option.max - option.min <= 100_000 && option.max >= option.min;
    }
    public boolean supported(){return elo != null || skill != null;}
    /**
     * Compares by identity, so only the exact instances chosen here match. limit matches only when
     * elo was kept.
     */
    public boolean contains(UciOption option){return option == elo || option == skill || (elo != null && option == limit);}
}
