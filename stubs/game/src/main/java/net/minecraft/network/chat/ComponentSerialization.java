// Stand-in for the game's class net.minecraft.network.chat.ComponentSerialization.
package net.minecraft.network.chat;

public class ComponentSerialization {

}
