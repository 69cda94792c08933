/** Each token becomes a deep node named by its lemma, with the part of speech of the lexicon. */
SSynt<=>DSynt node
[
  leftside = [ ?X{ lemma = ?L } lexicon:?L{ pos = ?P } ]
  rightside = [ ?Y{ <=> ?X  dlex = ?L  pos = ?P } ]
]

/** Relations are carried over between the deep nodes. */
SSynt<=>DSynt relation
[
  leftside = [ c:?G{ c:?r-> c:?D{} } ]
  rightside = [ rc:?Gt{ rc:<=> ?G  ?r-> rc:?Dt{ rc:<=> ?D } } ]
]

/** So is word order. */
SSynt<=>DSynt order
[
  leftside = [ c:?A{ c:~ c:?B{} } ]
  rightside = [ rc:?At{ rc:<=> ?A  ~ rc:?Bt{ rc:<=> ?B } } ]
]
