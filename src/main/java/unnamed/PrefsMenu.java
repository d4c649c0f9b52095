/*
 * Builds the preferences menu, a list whose entries open a game form, a display form, two color
 * pickers and a language list, or reset every setting. The constructor fills all widgets from
 * settings through loadSettings. Back on the main list copies the widgets into settings and
 * applies them through saveSettings, while Back on any sub-screen only returns to the main list.
 * Choosing a language takes effect at once.
 */
package unnamed;

import de.seldadex.hitori.midlet.HitoriMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class PrefsMenu extends List implements CommandListener {

	private final GameController settings;

	private final HitoriMidlet midlet;

	private final Command backCommand = new Command(Messages.get("back"),
			Command.BACK, 99);

	/**
	 * Each MULTIPLE group with one entry works as a checkbox, and isSelected(0) reads its flag.
	 */
	private final ChoiceGroup displayDigits = new ChoiceGroup(
			Messages.get("dispDig"),
			Choice.MULTIPLE,
			new String[] { Messages.get("colored") },
			null);

	private final ChoiceGroup fullscreen = new ChoiceGroup(
			Messages.get("fullscr"),
			Choice.MULTIPLE,
			new String[] { Messages.get("on") },
			null);

	/**
	 * Gauge runs from 0 to 10 and the stored backlight is ten times the gauge, so gauge 7 saves
	 * 70.
	 */
	private final Gauge backlightGauge = new Gauge(Messages.get("backlight"),
			true, 10, 0);

	private final ChoiceGroup conflicts = new ChoiceGroup(
			Messages.get("dispCon"),
			Choice.MULTIPLE,
			new String[] { Messages.get("on") },
			null);

	private final ChoiceGroup quickInput = new ChoiceGroup(
			Messages.get("quickinput"),
			Choice.MULTIPLE,
			new String[] { Messages.get("on") },
			null);

	private final ChoiceGroup singlesOption = new ChoiceGroup(
			Messages.get("singles"),
			Choice.MULTIPLE,
			new String[] { Messages.get("on") },
			null);

	private final ChoiceGroup easySolve = new ChoiceGroup(
			Messages.get("easysolve"),
			Choice.MULTIPLE,
			new String[] { Messages.get("on") },
			null);

	private final ChoiceGroup hintSolve = new ChoiceGroup(
			Messages.get("hintSolve"),
			Choice.MULTIPLE,
			new String[] { Messages.get("on") },
			null);

	private final ChoiceGroup useLetters = new ChoiceGroup(
			Messages.get("useLetters"),
			Choice.MULTIPLE,
			new String[] { Messages.get("on") },
			null);

	/**
	 * EXCLUSIVE group, so exactly one of its three entries is selected at a time.
	 */
	private final ChoiceGroup ranking = new ChoiceGroup(
			Messages.get("highs"),
			Choice.EXCLUSIVE,
			new String[] { Messages.get("on"), Messages.get("off"),
					Messages.get("withoutHint") },
			null);

	private final StringItem genInfo = new StringItem(
			Messages.get("genTitle"), Messages.get("genText"));

	/**
	 * Stored unscaled; the generation loop stops after this many boards once at least one exists.
	 */
	private final Gauge iterationsGauge = new Gauge(
			Messages.get("iterations"), true, 50, 3);

	/**
	 * Timeout in seconds, from 0 to 90; the generation loop turns it into a deadline by
	 * multiplying by 1000.
	 */
	private final Gauge timeoutGauge = new Gauge(Messages.get("timeout"),
			true, 90, 30);

	public final Form gameForm;

	public final Form displayForm;

	private final List languageList;

	//	Constructor

	public PrefsMenu(GameController settings, HitoriMidlet midlet,
			boolean hasPointerEvents) {
		// IMPLICIT, so picking an entry fires commandAction with the list's select command rather
		// than backCommand.
		super(Messages.get("prefs"), IMPLICIT);
		gameForm = new Form(Messages.get("prefs"));
		gameForm.addCommand(backCommand);
		gameForm.setCommandListener(this);

		displayForm = new Form(Messages.get("prefs"));
		displayForm.addCommand(backCommand);
		displayForm.setCommandListener(this);

		languageList = new List(Messages.get("language"), IMPLICIT,
				Messages.getLanguages(), null);
		languageList.addCommand(backCommand);
		languageList.setCommandListener(this);

		this.settings = settings;
		this.midlet = midlet;

		append(Messages.get("gamePrefs"), null);
		append(Messages.get("layoutPrefs"), null);
		append(Messages.get("clrPrefs"), null);
		append(Messages.get("digitClrPrefs"), null);
		// The language entry exists only when there is more than one language, which moves reset
		// from index 5 to index 4.
		if (languageList.size() > 1) {
			append(Messages.get("language"), null);
		}
		append(Messages.get("reset"), null);

		displayForm.append(displayDigits);
		displayForm.append(useLetters);
		// Fullscreen is offered only when the canvas supports it and has no pointer.
		// saveSettings still reads the group's selection either way.
		if (CanvasFactory.supportsFullscreen() && !hasPointerEvents) {
			displayForm.append(fullscreen);
		}
		// Backlight gauge is shown only when supported, but saveSettings still reads its value.
		if (CanvasFactory.supportsBacklight()) {
			displayForm.append(backlightGauge);
		}
		gameForm.append(conflicts);
		gameForm.append(quickInput);
		gameForm.append(easySolve);
		gameForm.append(hintSolve);
		gameForm.append(singlesOption);
		gameForm.append(ranking);
		gameForm.append(genInfo);
		gameForm.append(iterationsGauge);
		gameForm.append(timeoutGauge);

		addCommand(backCommand);
		setCommandListener(this);

		// Runs last, after every widget exists, so each one can be set from settings.
		loadSettings();
	}

	public final void commandAction(Command c, Displayable d) {
		// Any command other than Back is a selection from the main list or from the language list.
		if (c != backCommand) {
			// Sets the language from the selected entry and returns to the main menu without
			// saving other settings.
			if (d == languageList) {
				String lang = languageList.getString(languageList.getSelectedIndex());
				Messages.setLanguage(lang);
				showMain();
				return;
			}

			// The cases follow the order in which the constructor appended the entries.
			switch (getSelectedIndex()) {
				case 0 :
					showGameForm();
					break;
				case 1 :
					showLayoutForm();
					break;
				case 2 :
					showColorPrefs();
					break;
				case 3 :
					showDigitColorPrefs();
					break;
				case 4 :
					if (languageList.size() > 1) {
						showLanguageList();
						break;
					}
					// no language entry: index 4 is the reset entry
				case 5 :
					// Resets and saves at once, staying on the main list.
					resetDefaults();
			}
			return;
		}

		// Back
		if (d == this)
			saveSettings();
		else
			showMain();
	}

	private void showLanguageList() {
		Display.getDisplay(midlet).setCurrent(this.languageList);
	}

	private void showMain() {
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * The picker edits the palette options from settings, and onDone returns to the main list.
	 */
	private void showColorPrefs() {
		OptionPicker menu = new OptionPicker(12, 18,
				settings.getPalette()) {
			public final void onDone() {
				showMain();
			}
		};
		Display.getDisplay(midlet).setCurrent(menu);
	}

	private void showDigitColorPrefs() {
		OptionPicker menu = new OptionPicker(12, 18, settings.getDigitColors()) {
			public final void onDone() {
				showMain();
			}
		};
		Display.getDisplay(midlet).setCurrent(menu);
	}

	/**
	 * Copies every widget into settings, then calls applyPrefs last so it sees all the new values.
	 */
	private void saveSettings() {
		settings.coloredDigits = displayDigits.isSelected(0);
		settings.markingEnabled = conflicts.isSelected(0);
		settings.autoPropagate = quickInput.isSelected(0);
		settings.autoMark = singlesOption.isSelected(0);
		settings.easySolve = easySolve.isSelected(0);
		settings.applyHints = hintSolve.isSelected(0);
		// Ranking choice: index 0 turns ranking on, index 1 turns it off, index 2 turns it on
		// without hints.
		settings.rankingEnabled = !ranking.isSelected(1);
		settings.rankingNoHints = ranking.isSelected(2);
		settings.useLetters = useLetters.isSelected(0);
		settings.setFullScreen(fullscreen.isSelected(0));
		// Gauge 7 gives backlight 70.
		settings.backlight = backlightGauge.getValue() * 10;
		settings.iterations = iterationsGauge.getValue();
		settings.timeout = timeoutGauge.getValue();
		settings.applyPrefs();
	}

	/**
	 * Sets the widgets, not settings, to their defaults and then saves them. The timeout is set to
	 * 15 here, while the gauge is created with 30.
	 */
	private void resetDefaults() {
		displayDigits.setSelectedIndex(0, true);
		conflicts.setSelectedIndex(0, true);
		quickInput.setSelectedIndex(0, false);
		singlesOption.setSelectedIndex(0, false);
		easySolve.setSelectedIndex(0, false);
		hintSolve.setSelectedIndex(0, false);
		ranking.setSelectedIndex(2, true);
		useLetters.setSelectedIndex(0, false);
		fullscreen.setSelectedIndex(0, false);
		backlightGauge.setValue(0);
		iterationsGauge.setValue(3);
		timeoutGauge.setValue(15);

		// Resets the palette options and then the digit-color options, so the color pickers show
		// their defaults.
		Option[] options = settings.getPalette();
		for (int i = 0; i < options.length; i++) {
			options[i].reset();
		}

		options = settings.getDigitColors();
		for (int i = 0; i < options.length; i++) {
			options[i].reset();
		}

		// Without this call the defaults would stay in the widgets until the next Back.
		saveSettings();
	}

	/**
	 * Fills each widget from settings, the reverse of saveSettings.
	 */
	private void loadSettings() {
		displayDigits.setSelectedIndex(0, settings.coloredDigits);
		conflicts.setSelectedIndex(0, settings.markingEnabled);
		quickInput.setSelectedIndex(0, settings.autoPropagate);
		singlesOption.setSelectedIndex(0, settings.autoMark);
		easySolve.setSelectedIndex(0, settings.easySolve);
		hintSolve.setSelectedIndex(0, settings.applyHints);
		// Selects 0 or 1 first, then moves to 2 when hints are excluded. Example: rankingEnabled
		// true and rankingNoHints true select 2, while rankingEnabled false selects 1 whatever
		// rankingNoHints is.
		ranking.setSelectedIndex(settings.rankingEnabled ? 0 : 1, true);
		if (settings.rankingEnabled && settings.rankingNoHints) {
			ranking.setSelectedIndex(2, true);
		}
		useLetters.setSelectedIndex(0, settings.useLetters);
		fullscreen.setSelectedIndex(0, settings.fullScreen);
		// Integer division drops the remainder, so a stored 75 shows 7 and saves back as 70.
		backlightGauge.setValue(settings.backlight / 10);
		iterationsGauge.setValue(settings.iterations);
		timeoutGauge.setValue(settings.timeout);
	}

	private void showGameForm() {
		Display.getDisplay(midlet).setCurrent(gameForm);
	}

	private void showLayoutForm() {
		Display.getDisplay(midlet).setCurrent(displayForm);
	}
}
