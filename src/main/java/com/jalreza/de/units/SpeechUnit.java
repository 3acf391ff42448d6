/*
 * Reads quiz content aloud in German through Android's TextToSpeech: questions with answers in an
 * optionally shuffled order, feedback on selected answers, corrections of typed input, and
 * explanations. The engine starts asynchronously. Until onInit sets ready, readQuestion,
 * readAnswers, speakCorrection and speakText store their request in the pending fields, and
 * flushPending replays it once the language is set. Each reading starts with QUEUE_FLUSH to cut
 * off earlier speech and queues the rest with QUEUE_ADD, separated by silences and the registered
 * earcon. Every public reader first checks the speech setting of LicenceManager.
 */
package com.jalreza.de.units;

import static android.speech.tts.TextToSpeech.QUEUE_ADD;
import static android.speech.tts.TextToSpeech.QUEUE_FLUSH;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.TextUtils;
import android.util.Log;

import com.jalreza.de.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpeechUnit	implements OnInitListener{

  /**
   * One answer as read aloud: index is its original position from 1 to 3, and selected stays null
   * unless buildAnswers is asked to copy the user's checks.
   */
  class AnswerItem {
    int index;
    String text;
    boolean correct;
    Boolean selected;

    AnswerItem(int i, String t, boolean c){
      this.index=i;
      this.text=t;
      this.correct=c;
      this.selected=null;
    }
  }

  private TextToSpeech tts;          // Text to Speech

  /**
   * Set only in onInit, once the engine has started and German is usable; before that, requests
   * are deferred.
   */
  private boolean ready;             // Flag für TTS
  private String pendingText;
  private Question pendingQuestion;  // Flag zum Vorlesen der Frage
  private Question pendingResultQuestion; // Flag zum Vorlesen der Antworten
  /**
   * Shared by pendingQuestion and pendingResultQuestion, so only the index of the latest deferred
   * call survives.
   */
  private int pendingIndex;
  private LicenceManager settings;
  /**
   * Checked by readQuestion and readAnswers only; the other readers ignore it.
   */
  private boolean enabled;           // Flag zum de-/aktivieren der TTS

  public SpeechUnit(Context context) {
    // Initialisierung der TTS-Engine
    Log.d("TextToSpeechUnit", "TTS debug: constructor");
    enabled = true;
    // When pickEngine returns null, the two-argument constructor below uses the system default
    // engine.
    String engine = pickEngine("samsung","google",findTtsEngines(context));
    if(engine!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
      this.tts = new TextToSpeech(context, this,engine);
    }
    else {
      this.tts = new TextToSpeech(context, this);
    }
    // Registers the raw resource under "[bleep]" so speakResult can queue it with playEarcon.
    this.tts.addEarcon("[bleep]", "com.jalreza.de", R.raw.blankbeep);
    settings = new LicenceManager(context);
  }

  /**
   * Chooses an engine only when one whose package contains a is installed alongside others: then
   * it takes the one containing b, or else the first other engine. E.g. [a-pkg, b-pkg] gives b-pkg
   * and [a-pkg, x] gives x, while [b-pkg] or [a-pkg] alone gives null, which keeps the default
   * engine.
   */
  private String pickEngine(String a, String b, ArrayList<String> engines){
	  int first = indexOfEngine(a,engines);
	  int second = indexOfEngine(b,engines);
	  if(first==-1){
	    //samsung not found
        return null;
    }
      if(engines.size()<=1){
      //no other found
        return null;
    }
      if(second==-1){
      //google not found, try others
        for(int i=0;i<engines.size();i++){
        if(i!=first){
    			return engines.get(i);
        }
      }
        return null;
    }
      return engines.get(second);
  }

  private ArrayList<String> findTtsEngines(Context context) {
	  PackageManager packageManager = context.getPackageManager();
	  Intent testTTSIntent = new Intent();
	  testTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	  // Activities answering ACTION_CHECK_TTS_DATA identify installed engines; their package names
	  // are collected in the order the package manager returns them.
	  List<ResolveInfo> ttsList = packageManager.queryIntentActivities(testTTSIntent, PackageManager.GET_META_DATA);
	  ArrayList<String> ttsengines = new ArrayList<String>();
	  for (int i = 0; i < ttsList.size(); i++) {
	    ResolveInfo resolveInfo = ttsList.get(i);
	    ActivityInfo activityInfo = resolveInfo.activityInfo;
	    ttsengines.add(activityInfo.packageName);
	  }
	  return ttsengines;
  }

  private ArrayList<AnswerItem> buildAnswers(Question question, int pretextIndex, boolean withCheck){ //returns the answer list, ordered by pretextIndex when shuffling is enabled
	  // A null or empty third answer makes this a two-answer question; answer3 is still built but
	  // never added.
	  boolean answer3Exists = question.getAnswer3() != null && !question.getAnswer3().equals("");
	  int numberOfAnswers = answer3Exists?3:2;
	  ArrayList<AnswerItem> answers = new ArrayList<>();
	  AnswerItem answer1 = new AnswerItem(1,question.getAnswer1(),question.isAnswer1Valid());
	  AnswerItem answer2 = new AnswerItem(2,question.getAnswer2(),question.isAnswer2Valid());
	  AnswerItem answer3 = new AnswerItem(3,question.getAnswer3(),question.isAnswer3Valid());
	  if(withCheck){
	    // Copied only for feedback reading; otherwise selected stays null.
	    answer1.selected = question.isChecked1();
	    answer2.selected = question.isChecked2();
	    answer3.selected = question.isChecked3();
    }
	  if (numberOfAnswers == 3) {
  	  // The order index is pretextIndex modulo 6 and is used only when shuffling is on, e.g.
  	  // pretextIndex 8 gives 2 and the order answer2, answer3, answer1. pretextIndex must be
  	  // non-negative, because a negative remainder matches no case and leaves the list empty.
  	  switch(pretextIndex%6 != 0 && settings.isShuffleEnabled() ? pretextIndex%6 : 0) {
        case 0: {
			  Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [123]");
			  answers.add(answer1);
        answers.add(answer2);
        answers.add(answer3);
  	      break;
  	  }
  		  case 1: {
				Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [132]");
  			answers.add(answer1);
  			answers.add(answer3);
  			answers.add(answer2);
  		  	break;
  		  }
  		  case 2: {
				Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [231]");
				answers.add(answer2);
        answers.add(answer3);
        answers.add(answer1);
  		  	break;
  		  }
  		  case 3: {
				Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [213]");
        answers.add(answer2);
        answers.add(answer1);
        answers.add(answer3);
  		  	break;
  		  }
  		  case 4: {
				Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [321]");
				answers.add(answer3);
        answers.add(answer2);
        answers.add(answer1);
  		  	break;
  		  }
  		  case 5: {
				Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [312]");
				answers.add(answer3);
        answers.add(answer1);
        answers.add(answer2);
  		  	break;
  		  }
  	  }
	  } else {
  	  // Same rule with modulo 2: an odd index swaps the two answers when shuffling is on, e.g. 7
  	  // gives answer2, answer1.
  	  switch(pretextIndex%2 != 0 && settings.isShuffleEnabled() ? pretextIndex%2 : 0) {
        case 0: {
			  Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [12]");
			  answers.add(answer1);
        answers.add(answer2);
  	      break;
  	  }
  		  case 1: {
				Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; order [21]");
        answers.add(answer2);
        answers.add(answer1);
  		  	break;
  		  }
  	  }
  	
	  }
	  return answers;
  }

  private int indexOfEngine(String engineName, ArrayList<String> engines){
	  for(int i=0;i<engines.size();i++){
	    // Returns the first match, so when several packages contain the name, the earliest listed
	    // wins.
	    if(engines.get(i).toLowerCase().contains(engineName.toLowerCase())){
	      return i;
	    }
	  }
	  return -1;
  }

  /**
   * Prefixes the answer with the pretext and prepares it for speech: brackets and braces are
   * removed, units spelled out and HTML stripped. A period is added unless the answer ends in a
   * digit, e.g. "links" becomes "links." while "50" stays "50".
   */
  private String formatAnswer(String rawAnswer, String rawQuestion) {
    return stripBrackets(rawQuestion)+" "+
    AppUtils.stripHtml(fixUnits(stripBrackets(rawAnswer))).replaceAll("(?<!\\d)$",".");
  }

  private String fixUnits(String rawAnswer) {
    // fix t for tons
    rawAnswer = rawAnswer.replaceAll("(\\d)\\s+t\\b", "$1 tonnen");
    // Matches kg after a digit or at a word start, e.g. "3kg" becomes "3 kilogramm " with a
    // trailing space.
    rawAnswer = rawAnswer.replaceAll("(\\b|\\d)kg\\b", "$1 kilogramm " );
    return rawAnswer;
  }

  private String cleanHtml(String input) {
    try {
      // Puts ". " before each <p> not already preceded by a period, so paragraphs are read with a
      // break.
      input = input.replaceAll("(?i)(?<!\\.)<p>", ". <p>");
      // Runs after the first replacement, which keeps the <p>, so "Text<p><B>(2)</B>Rest" ends as
      // "Text. Absatz (2). Rest".
      input = input.replaceAll("(?i)\\<p\\>\\s*\\<B\\>\\((\\d)\\)\\</B\\>", "Absatz ($1). ");
    }catch(Exception e){
      e.printStackTrace();
    }
    return fixUnits(input);
  }

  private void speakAnswers(Question question, int pretextIndex) {
    ArrayList<AnswerItem> answers = buildAnswers(question, pretextIndex, false);
    String pretext = question.getPretext();
    // Numbers follow the spoken position, not the original index, so after shuffling "Antwort 1"
    // may be the question's third answer.
    speakAnswer(answers.get(0).text,pretext,1);
    speakAnswer(answers.get(1).text,pretext,2);
    // The third slot is read only when answer3 is non-empty, which is exactly when buildAnswers
    // makes a three-item list.
    if (question.getAnswer3() != null && !question.getAnswer3().equals(""))
      speakAnswer(answers.get(2).text,pretext,3);
  }

  private void speakResult(Question question) {
    // Queued behind the question, so the question and its answer template are read as one
    // sequence.
    tts.speak("Antwort: ",QUEUE_ADD, null);
    tts.playSilence(500, QUEUE_ADD, null);

    tts.speak(formatUnit(question.getInputText1()), QUEUE_ADD, null);
    // The registered earcon separates the text pieces.
    tts.playEarcon("[bleep]", QUEUE_ADD, null);

    tts.speak(formatUnit(question.getInputText2()), QUEUE_ADD, null);
    // Input type 2 adds a third text piece after a second earcon; other types stop after two
    // pieces.
    if(question.getInputType()==2){
        tts.playEarcon("[bleep]", QUEUE_ADD, null);
        tts.speak(formatUnit(question.getInputText3()), QUEUE_ADD, null);

    }
  }

  private void speakQuestion(Question question) {
    if(question.isInput()){
      String questionText = AppUtils.stripHtml(fixUnits(question.getQuestionText()));
      // QUEUE_FLUSH drops whatever was still being read before this question starts.
      tts.speak("Frage: ", QUEUE_FLUSH, null);
      tts.playSilence(500, QUEUE_ADD, null);
      tts.speak(questionText, QUEUE_ADD, null);
      tts.playSilence(1000, QUEUE_ADD, null);
    }else{
      tts.speak("Frage: ", QUEUE_FLUSH, null);
      tts.playSilence(500, QUEUE_ADD, null);
      tts.speak(AppUtils.stripHtml(fixUnits(question.getQuestionText())), QUEUE_ADD, null);
      tts.playSilence(1000, QUEUE_ADD, null);

      // The comment is read only for choice questions, not for input questions.
      if(!TextUtils.isEmpty(question.getComment()))
      {
        tts.speak("Kommentar", QUEUE_ADD, null);
        tts.playSilence(500, QUEUE_ADD, null);
        tts.speak(question.getComment(), QUEUE_ADD, null);
        tts.playSilence(500, QUEUE_ADD, null);
      }
    }
  }

  private void flushPending(){
    // A deferred result takes priority over a deferred question, so at most one question reading
    // is replayed.
    if(pendingResultQuestion!=null){
      if(pendingResultQuestion.isInput()){
        // Uses the answers that speakCorrection stored on the question while the engine was not
        // ready.
        speakCorrection(pendingResultQuestion,
            pendingResultQuestion.getUserAnswer1(),
            pendingResultQuestion.getUserAnswer2(),false);
      }else {
        readAnswers(pendingResultQuestion, pendingIndex);
      }
    }
    else {
    	if(pendingQuestion != null)
    		readQuestion(pendingQuestion,pendingIndex);
    }
    if(pendingText!=null)
    {
      speakText(pendingText);
		}
    // Cleared even when nothing was replayed, so each deferred request is spoken at most once.
    pendingText=null;
    pendingQuestion = null;
    pendingResultQuestion = null;
  }

  private String stripBrackets(String input) {
	// null passes through unchanged.
	if(input == null)
		return null;
	return input.replace("[", "").replace("]", "").replace("{","").replace("}","");
  }

  private void speakAnswer(String answer,String pretext,int num){
    tts.speak("Antwort " + num+ " : ", QUEUE_ADD, null);
    tts.playSilence(500, QUEUE_ADD, null);
    String s = formatAnswer(answer, pretext);
    tts.speak(s, QUEUE_ADD, null);
    tts.playSilence(1000, QUEUE_ADD, null);
  }

  /**
   * The four endings cover correct or wrong crossed with selected or not; each is appended to the
   * formatted answer and spoken as one utterance.
   */
  private void speakAnswerFeedback(String answer,String pretext,int num,boolean correct,boolean selected){
	String ending;
	if (correct) {
		if (selected) {
			ending = " ist richtig und wurde von Ihnen ausgewählt.";
		} else {
			ending = " ist richtig und wurde von Ihnen leider nicht ausgewählt.";
		}
	} else {
		if (selected) {
			ending = " ist falsch und wurde von Ihnen leider ausgewählt.";
		} else {
			ending = " ist falsch und wurde von Ihnen nicht ausgewählt.";
		}
	}

    tts.speak("Antwort " + num+ " : ", QUEUE_ADD, null);
    tts.playSilence(500, QUEUE_ADD, null);
    String s = formatAnswer(answer, pretext);
    tts.speak(s+ending, QUEUE_ADD, null);
    tts.playSilence(1000, QUEUE_ADD, null);
  }

  /**
   * Maps a unit text to its spoken form: "nr." in any case gives "Nr ", and a first word of
   * exactly "t" gives " Tonnen" plus the rest, e.g. "t Gesamtgewicht" gives " Tonnen
   * Gesamtgewicht". "m" and "km/h" are spelled out; anything else, including null or empty, is
   * returned as is.
   */
  private String formatUnit(String unit){
    if(unit!=null && unit.length()>0) {
		if (unit.toLowerCase().equals("nr.")) {
			return "Nr ";
		} else if (unit.split(" ").length>0 && unit.split(" ")[0].equals("t")) {
			return " Tonnen"+unit.substring(1);
		} else if (unit.toLowerCase().equals("m")) {
			return " Meter";
		} else if (unit.toLowerCase().equals("km/h")) {
			return " Kilometer pro Stunde";
		} else {
			return unit;
		}
	}else{
      return unit;
    }
  }

  public void readQuestion(Question question,int pretextIndex) {
	Log.d("TextToSpeechUnit", "TTS debug: ReadQuestion; question "+question.getCatalog());
    // These checks come before deferral, so a disabled unit stores nothing for later.
    if (!enabled) return;
    if (!settings.isSpeechEnabled()) return;
    if(ready) {
      speakQuestion(question);
      if(question.isInput()) {
        speakResult(question);
      }else{
        speakAnswers(question, pretextIndex);
      }
      } else {
    	  // Only the latest question is kept; an earlier deferred one is overwritten.
    	  pendingQuestion = question;
    	  pendingIndex = pretextIndex;
      }	  	
  }

  public void speakText(String text) {
    // Checks only the speech setting, not the enabled flag.
    if (!settings.isSpeechEnabled()) return;
    if (ready) {
    	// Interrupts any reading in progress.
    	tts.speak(text, QUEUE_FLUSH, null);
    } else {
      pendingText = text;
    }
  }

  public void shutdown() {
	  tts.shutdown();
  }

  public void stop() {
	  tts.stop();
  }

  public void readAnswers(Question question,int pretextIndex) {
    if (!enabled) return;
    if (!settings.isSpeechEnabled()) return;

    if(!ready){
      pendingResultQuestion = question;
      pendingIndex=pretextIndex;
    }else {
      ArrayList<AnswerItem> answers = buildAnswers(question, pretextIndex,true);
      AnswerItem a = answers.get(0);
      // Positions 1 to 3 follow the possibly shuffled order from buildAnswers, which matches the
      // numbering readQuestion uses for the same pretextIndex.
      speakAnswerFeedback(a.text, question.getPretext(), 1, a.correct,a.selected);
      a = answers.get(1);
      speakAnswerFeedback(a.text, question.getPretext(), 2, a.correct,a.selected);

      if(question.getAnswer3()!=null && question.getAnswer3().length()>0) {
        a = answers.get(2);
        speakAnswerFeedback(a.text, question.getPretext(), 3, a.correct,a.selected);
      }
    }
  }

  public void readQuestionAndAnswers(Question question, int pretextIndex) {
	  if (!settings.isSpeechEnabled()) return;
	  // speakQuestion starts with QUEUE_FLUSH, and readAnswers then queues the feedback behind it.
	  speakQuestion(question);
	  readAnswers(question, pretextIndex); 
  }

  public void speakCorrection(Question question,String answer1, String answer2, boolean includeLastQuestion) {
    if (!settings.isSpeechEnabled()) return;
	// Missing answers count as empty for the test and the text built below.
	if(answer1==null) {
		answer1 = "";
	}
	if(answer2==null) {
		answer2 = "";
	}
	// The answers are stored on the question itself, and flushPending reads them back from there.
	if(!ready){
      //store the parameters
	  question.setUserAnswer1(answer1);
	  question.setUserAnswer2(answer2);
	  pendingResultQuestion = question;
	  return;
    }
    if(includeLastQuestion) {
      // Index 0 reads choice answers in their original order; the silence follows the whole
      // question.
      readQuestion(question, 0);
      tts.playSilence(1000, QUEUE_ADD, null);
    }else{
      // Without the question, this silence flushes anything still queued.
      tts.playSilence(1000, QUEUE_FLUSH, null);
    }

    //check user input
	boolean value2Exists = question.getInputValue2()!=null &&
			question.getInputValue2().length()>0;
	// Input counts as missing when the first value is empty, or when the second is empty while the
	// question expects one.
	boolean inputIsWrong = (answer1.length()==0) ||
			( (answer2.length() == 0)&&value2Exists);

    String tX = question.getInputText1();
    String tY = question.getInputText2();
    String tZ = question.getInputText3();

    tX = formatUnit(tX);
    tY = formatUnit(tY);
    // A missing second value or text is left out rather than read as "null".
    tY = tY == null ? "" : tY;
    tZ = tZ == null ? "" : tZ;
    String value2 = question.getInputValue2() == null ? "" : question.getInputValue2();

    // Both readings are built from the same text pieces, e.g. an empty first text, answer "50" and
    // second text "km/h" read as "50 Kilometer pro Stunde".
    String wrongInput = tX+answer1+tY+answer2+tZ;
    String correctAnswer = tX+question.getInputValue1()+tY+value2+tZ;
    // Empty input is replaced by a fixed sentence saying that no value was entered.
    wrongInput = inputIsWrong?"Sie haben keinen Wert eingegeben.":wrongInput;

    if(!question.isInputCorrect()) {
      // "Falsche antwort" is said only when something was entered.
      if(!inputIsWrong) {
		  tts.speak("Falsche antwort ", QUEUE_ADD, null);
    	  tts.playSilence(500, QUEUE_ADD, null);
      }
      tts.speak(wrongInput, QUEUE_ADD, null);
      tts.playSilence(500, QUEUE_ADD, null);
    }
	  // The correct answer is read in every case, also after a correct input.
	  tts.speak("Richtige antwort ", QUEUE_ADD, null);
	  tts.playSilence(500, QUEUE_ADD, null);
	  tts.speak(correctAnswer, QUEUE_ADD, null);
  }

  @Override
  public void onInit(int initStatus) {
      if (initStatus == TextToSpeech.SUCCESS) {	          	
          int result = -2;

          try {
              result = tts.isLanguageAvailable(Locale.GERMAN);
              // On missing data or no support, ready stays false and deferred requests are never
              // spoken.
              if (result == TextToSpeech.LANG_MISSING_DATA
                      || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                  Log.e("TextToSpeechUnit", "This Language is not supported");
                  return;
              } else if(result == TextToSpeech.LANG_AVAILABLE){
                  result = tts.setLanguage(Locale.GERMAN);
                  if (result == TextToSpeech.LANG_MISSING_DATA
                          || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                      Log.e("TextToSpeechUnit", "This Language is not supported");
                      return;
                  }
              }
          } catch (IllegalArgumentException e) {
              // An IllegalArgumentException is only logged, and the engine is still marked ready.
              e.printStackTrace();
          }

    	  ready = true;
    	  // Replays what was requested before initialization, now that speech works.
    	  flushPending();
      } else {
          Log.e("TextToSpeechUnit", "Initilization Failed!");
      }
  }

	public void readExplanation(Question question){
        if (!settings.isSpeechEnabled()) return;
        String tipText = cleanHtml(question.getTip());
	    // AppUtils.splitText cuts the cleaned tip into pieces; the first piece flushes earlier
	    // speech and the rest queue behind it.
	    String[] textLines = AppUtils.splitText(tipText);
		for(int i=0;i<textLines.length;i++) {
			tts.speak(textLines[i], i==0?TextToSpeech.QUEUE_FLUSH:TextToSpeech.QUEUE_ADD, null);
		}
    }

  public void setEnabled(boolean b) {
	  enabled = b;
  }

    public void flushSpeech() {
        // QUEUE_FLUSH discards everything queued while keeping the engine usable, unlike shutdown.
        tts.speak("",TextToSpeech.QUEUE_FLUSH,null);
    }
}
