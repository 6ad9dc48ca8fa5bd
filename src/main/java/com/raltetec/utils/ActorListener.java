package com.raltetec.utils;

import com.raltetec.model.Actor;

/**
 * A callback to communicate actor details
 */

public interface ActorListener {
   /**
    * Receives the Actor the user chose.
    */
   void onActorChosen(Actor actor);
}
