import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet on MicroEmulator with no window, the way the README's start command runs it in
 * one, and works its screens as the phone's keys and soft keys do.
 */
class Phone
{
    static GameMIDlet start()
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    static Object field(Object owner, String name) throws Exception
    {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void set(Object owner, String name, Object value) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Calls a private method whose parameters are all ints. */
    static void call(Object owner, String name, int[] args) throws Exception
    {
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; ++i)
        {
            types[i] = int.class;
            values[i] = new Integer(args[i]);
        }
        java.lang.reflect.Method m = owner.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(owner, values);
    }

    static int number(Object owner, String name) throws Exception
    {
        return ((Number) field(owner, name)).intValue();
    }

    static Displayable current(GameMIDlet midlet)
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to five seconds for the screen of the given class, and returns it. */
    static Displayable await(GameMIDlet midlet, Class screen) throws Exception
    {
        for (int i = 0; i < 100 && !screen.isInstance(current(midlet)); ++i)
        {
            Thread.sleep(50);
        }
        if (!screen.isInstance(current(midlet)))
        {
            throw new AssertionError("expected a " + screen.getName() + ", shown: " + current(midlet));
        }
        return current(midlet);
    }

    /** Waits up to five seconds for the screen to be shown. */
    static void await(GameMIDlet midlet, Displayable screen) throws Exception
    {
        for (int i = 0; i < 100 && current(midlet) != screen; ++i)
        {
            Thread.sleep(50);
        }
        if (current(midlet) != screen)
        {
            throw new AssertionError("expected " + screen + ", shown: " + current(midlet));
        }
    }

    /** Opens the canvas's menu with the left soft key. */
    static List menu(GameMIDlet midlet, MenuCanvas canvas) throws Exception
    {
        canvas.keyPressed(-6);
        List list = (List) field(canvas, "menuList");
        await(midlet, list);
        return list;
    }

    static String[] labels(List list)
    {
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; ++i)
        {
            labels[i] = list.getString(i);
        }
        return labels;
    }

    /** Picks the entry of the canvas's menu list that reads label. */
    static void choose(MenuCanvas canvas, List list, String label)
    {
        for (int i = 0; i < list.size(); ++i)
        {
            if (list.getString(i).equals(label))
            {
                list.setSelectedIndex(i, true);
                canvas.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** Gives a form's command to the title screen, which listens to every form. */
    static void press(GameMIDlet midlet, Command command) throws Exception
    {
        ((TitleScreen) field(midlet, "titleScreen")).commandAction(command, current(midlet));
    }
}
