// Stand-in for the game's client class BookModel (plain).
package net.minecraft.client.model.object.book;

import com.viaversion.viaversion.api.protocol.packet.State;
import net.minecraft.client.model.Model;

public class BookModel extends Model<BookModel.State> {
}
