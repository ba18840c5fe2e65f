{
 "child": [
  {
   "code": "[s:1]",
   "path": "images/post/smile/default/1.gif"
  },
  {
   "code": "[s:2]",
   "path": "images/post/smile/default/2.gif"
  },
  {
   "code": "[s:3]",
   "path": "images/post/smile/default/3.gif"
  },
  {
   "code": "[s:4]",
   "path": "images/post/smile/default/4.gif"
  },
  {
   "code": "[s:5]",
   "path": "images/post/smile/default/5.gif"
  },
  {
   "code": "[s:6]",
   "path": "images/post/smile/default/6.gif"
  },
  {
   "code": "[s:7]",
   "path": "images/post/smile/default/7.gif"
  },
  {
   "code": "[s:8]",
   "path": "images/post/smile/default/8.gif"
  }
 ]
}
