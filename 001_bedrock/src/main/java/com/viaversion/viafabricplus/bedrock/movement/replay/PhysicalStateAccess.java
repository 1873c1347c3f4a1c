package com.viaversion.viafabricplus.bedrock.movement.replay;

/**
 * The halves of an actor's physical state, each implemented by a mixin on the class that owns the
 * fields. PhysicalActorState.capture asks every half that the actor's type has.
 */
public interface PhysicalStateAccess {

    /**
     * Every entity: position, motion, rotation, collision flags and the vehicle links.
     */
    interface Base {
        void captureBasePhysics(PhysicalState.Builder state);

        void captureRelationships(PhysicalState.Builder state);
    }

    interface Living {
        void captureLivingPhysics(PhysicalState.Builder state);
    }

    interface Age {
        void captureAgePhysics(PhysicalState.Builder state);
    }

    /**
     * Replay runs only the physical part of a player's tick and AI step: the living entity's, without
     * the player's inventory, food, cooldown and pickup work.
     */
    interface Player {
        void capturePlayerPhysics(PhysicalState.Builder state);

        void replayPlayerTick();

        void replayPlayerAiStep();
    }

    interface Local {
        void captureLocalPhysics(PhysicalState.Builder state);
    }

    interface Boat {
        void captureBoatPhysics(PhysicalState.Builder state);

        float angularVelocity();

        void correctAngularVelocity(float angularVelocity);
    }

    interface Horse {
        void captureHorsePhysics(PhysicalState.Builder state);
    }
}
