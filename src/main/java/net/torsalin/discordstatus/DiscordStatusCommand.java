/*
 * Registers a "discordstatus update" command that asks the given DiscordBot to reload its config
 * and force an update, and sends the source one message before that request and one after it.
 */
package net.torsalin.discordstatus;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

public class DiscordStatusCommand {

    /**
     * The requires check sits on the root literal, so it applies to the update child as well;
     * every run of the command goes through the one DiscordBot captured here.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher, DiscordBot discordBot) {
        dispatcher.register(class_2170.method_9247("discordstatus")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("update")
                        .executes(context -> executeUpdate(context, discordBot))
                )
        );
    }

    private static int executeUpdate(CommandContext<class_2168> context, DiscordBot bot) {
        context.getSource().method_9226(() -> class_2561.method_43470("Reloading Discord Status config and forcing an update..."), false);
        // This runs on the calling thread between the two messages, so the second message is sent
        // only after reloadConfigAndForceUpdate returns.
        bot.reloadConfigAndForceUpdate();
        context.getSource().method_9226(() -> class_2561.method_43470("Update request sent to the Discord bot. Check Discord for changes."), false);
        // Brigadier reads this as the command's result count.
        return Command.SINGLE_SUCCESS;
    }
}
