package edu.ralletra.taln.buddy.parser.rule;

/** 
 * Token literal values and constants.
 */
public interface RuleParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 6;
  /** RegularExpression Id. */
  int FORMAL_COMMENT = 9;
  /** RegularExpression Id. */
  int MULTI_LINE_COMMENT = 10;
  /** RegularExpression Id. */
  int LS = 12;
  /** RegularExpression Id. */
  int MIXED = 13;
  /** RegularExpression Id. */
  int RS = 14;
  /** RegularExpression Id. */
  int EXCLUDED = 15;
  /** RegularExpression Id. */
  int L_PAREN = 16;
  /** RegularExpression Id. */
  int R_PAREN = 17;
  /** RegularExpression Id. */
  int EMPTY_PAREN = 18;
  /** RegularExpression Id. */
  int L_BRACE = 19;
  /** RegularExpression Id. */
  int R_BRACE = 20;
  /** RegularExpression Id. */
  int EMPTY_BRACES = 21;
  /** RegularExpression Id. */
  int L_SQR_BRACE = 22;
  /** RegularExpression Id. */
  int R_SQR_BRACE = 23;
  /** RegularExpression Id. */
  int EMPTY_SQR_BRACES = 24;
  /** RegularExpression Id. */
  int OR = 25;
  /** RegularExpression Id. */
  int FOR_ANY = 26;
  /** RegularExpression Id. */
  int AND = 27;
  /** RegularExpression Id. */
  int NOT = 28;
  /** RegularExpression Id. */
  int EXISTS = 29;
  /** RegularExpression Id. */
  int LTR_ARROW = 30;
  /** RegularExpression Id. */
  int RTL_ARROW = 31;
  /** RegularExpression Id. */
  int BI_ARROW = 32;
  /** RegularExpression Id. */
  int COLON = 33;
  /** RegularExpression Id. */
  int DOT = 34;
  /** RegularExpression Id. */
  int COMMA = 35;
  /** RegularExpression Id. */
  int LTR_DOUBLE_ARROW = 36;
  /** RegularExpression Id. */
  int RTL_DOUBLE_ARROW = 37;
  /** RegularExpression Id. */
  int BI_DOUBLE_ARROW = 38;
  /** RegularExpression Id. */
  int EQUAL = 39;
  /** RegularExpression Id. */
  int DOUBLE_EQUAL = 40;
  /** RegularExpression Id. */
  int GREATER_THAN = 41;
  /** RegularExpression Id. */
  int LESSER_THAN = 42;
  /** RegularExpression Id. */
  int PLUS = 43;
  /** RegularExpression Id. */
  int ASTERISK = 44;
  /** RegularExpression Id. */
  int CONTEXT = 45;
  /** RegularExpression Id. */
  int R_CONTEXT = 46;
  /** RegularExpression Id. */
  int PRECEDENCE = 47;
  /** RegularExpression Id. */
  int QUOTED = 48;
  /** RegularExpression Id. */
  int SHARP = 49;
  /** RegularExpression Id. */
  int ID = 50;
  /** RegularExpression Id. */
  int VAR = 51;
  /** RegularExpression Id. */
  int NUMBER = 52;
  /** RegularExpression Id. */
  int EXPR = 53;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int IN_FORMAL_COMMENT = 1;
  /** Lexical state. */
  int IN_MULTI_LINE_COMMENT = 2;
  /** Lexical state. */
  int FULL_EXPR = 3;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\f\"",
    "<SINGLE_LINE_COMMENT>",
    "<token of kind 7>",
    "\"/*\"",
    "\"*/\"",
    "\"*/\"",
    "<token of kind 11>",
    "\"leftside\"",
    "\"mixed\"",
    "\"rightside\"",
    "\"excluded\"",
    "\"(\"",
    "\")\"",
    "\"()\"",
    "\"{\"",
    "\"}\"",
    "\"{}\"",
    "\"[\"",
    "\"]\"",
    "\"[]\"",
    "\"|\"",
    "\"||\"",
    "\"&\"",
    "<NOT>",
    "\"exists\"",
    "\"->\"",
    "\"<-\"",
    "\"<->\"",
    "\":\"",
    "\".\"",
    "\",\"",
    "\"=>\"",
    "\"<=\"",
    "\"<=>\"",
    "\"=\"",
    "\"==\"",
    "\">\"",
    "\"<\"",
    "\"+\"",
    "\"*\"",
    "\"c:\"",
    "\"rc:\"",
    "\"~\"",
    "<QUOTED>",
    "<SHARP>",
    "<ID>",
    "<VAR>",
    "<NUMBER>",
    "<EXPR>",
  };

}
