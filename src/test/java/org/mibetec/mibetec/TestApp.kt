/*
 * Test helpers: the app as MainActivity joins it, over content that a test gives, and a small
 * content document for the study, explanation and video tests.
 */
package org.mibetec.mibetec

import android.content.Context
import org.mibetec.mibetec.data.Content
import org.robolectric.Robolectric

/** A fresh AppViewModel over [json], the activity's platform and the app's SharedPreferences. */
fun testApp(json: String = TEST_CONTENT): AppViewModel {
    // Builds and fully sets up a fresh MainActivity on each call, so its platform is attached to a
    // live Robolectric context.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The view model is built over Content parsed from the given JSON and over the same "mibetec"
    // SharedPreferences file that tests reopen directly, so a test can change a stored value, such
    // as a date, and the view model sees it on its next read.
    return AppViewModel(Content(json), activity.platform, activity.getSharedPreferences("mibetec", Context.MODE_PRIVATE))
}

/**
 * Czech strings for the keys the tests read, with one English entry; a single subject "s_net" with
 * icon "wifi"; lesson groups "net", "net2" and "mat"; and two books. The first net lesson carries
 * the edge cases other tests lean on: a quiz question without "expl", one that refers to the
 * lesson itself, one whose "correct" index 2 lies outside its two options, and a one-option
 * question. Its problems use the "num:", "draw:" and "kw:" answer forms. "t_mat" has no
 * translation. Book "1984" has a page and a quiz, while "babicka" has neither and carries a subKey
 * instead.
 */
const val TEST_CONTENT = """{
  "tr": {"cs": {"t_osi": "Model OSI", "t_assign": "Maturitní zadání: web", "t_ip": "Adresy IP", "s_net": "Sítě",
                "vid_scene_fmt": "Scéna %d / %d", "vid_concept_prompt": "Co víš o: %s?", "vid_recall_hint": "Řekni to vlastními slovy.",
                "Maturitní četba": "Maturitní četba", "vid_book_intro_kicker": "Kniha"},
         "en": {"t_osi": "OSI model"}},
  "subjects": [{"icon": "wifi", "key": "s_net"}],
  "lessons": {
    "net": [
      {"id": 0, "titleKey": "t_osi", "subKey": "t_osi",
       "slides": [{"title": "Vrstvy", "tip": "Tip: fyzická vrstva je dole.", "lines": ["1. Fyzická vrstva přenáší bity", "Síťová vrstva směruje pakety"]},
                  {"title": "Protokoly", "lines": ["TCP je spolehlivý", "UDP je rychlý bez spojení", "Router směruje pakety mezi sítěmi"]}],
       "quiz": [{"prompt": "Která vrstva směruje pakety?", "options": ["Fyzická", "Síťová"], "correct": 1, "expl": "Síťová."},
                {"prompt": "Co jsme v této lekci probrali?", "options": ["A", "B"], "correct": 0},
                {"prompt": "Kolik bitů má IPv4 adresa?", "options": ["32", "64"], "correct": 2},
                {"prompt": "Jediná možnost tady?", "options": ["A"], "correct": 0}],
       "problems": [{"prompt": "Kolik vrstev má OSI?", "answer": "num:7", "hint": "Spočítej je."},
                    {"prompt": "Nakresli topologii hvězda", "answer": "draw:star"},
                    {"prompt": "Jak se jmenuje zařízení mezi sítěmi?", "answer": "kw:router|směrovač"}]},
      {"id": 4, "titleKey": "t_ip", "problems": [{"prompt": "Kolik bitů má IPv6 adresa?", "answer": "num:128"}]},
      {"id": 5, "titleKey": "t_assign", "slides": [{"title": "Zadání", "lines": ["Vytvoř web"]}],
       "quiz": [{"prompt": "Jak se má stránka jmenovat?", "options": ["index", "home"], "correct": 0}]}
    ],
    "net2": [{"id": 0, "titleKey": "t_ip", "slides": [{"title": "Maska", "lines": ["Maska /24 má 256 adres"]}],
              "problems": [{"prompt": "Kolik adres má maska /24?", "answer": "num:256"}]}],
    "mat": [{"id": 1, "titleKey": "t_mat", "slides": [{"title": "Funkce", "lines": ["Lineární funkce má graf přímku"]}],
             "problems": [{"prompt": "Kolik je 2 + 2?", "answer": "num:4"}]}]
  },
  "books": [
    {"id": "1984", "title": "1984", "genre": "Antiutopie", "page": "book_1984",
     "notes": [{"title": "Děj", "lines": ["Winston pracuje na Ministerstvu pravdy"]}, {"title": "Témata", "lines": ["Totalita a sledování"]}],
     "quiz": [{"prompt": "Kdo napsal 1984?", "options": ["Orwell", "Huxley"], "correct": 0}]},
    {"id": "babicka", "title": "Babička", "subKey": "t_osi", "notes": [{"title": "Děj", "lines": ["Babička přijíždí na Staré bělidlo"]}]}
  ]
}"""
